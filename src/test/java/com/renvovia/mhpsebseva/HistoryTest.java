/*
 * Drives the consumer history screens for bills, payments and consumption, and the bill PDF and
 * payment slip viewers, each opened by intent after TestServer.login. Lists are read by laying out
 * the RecyclerView and collecting every TextView of each card. Dialogs are read with
 * TestServer.message and dismissed with their positive button, which must finish the screen. Some
 * tests point a static ServerConfig URL at a one-off server from TestServer.replying, then restore
 * the URL and stop that server in a finally block, so that later tests see the usual server again.
 */
package com.renvovia.mhpsebseva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * The format of the due dates and payment dates on the cards.
     */
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /**
     * Saving needs both permissions; tests grant them together, and the screens request them
     * together.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void billHistoryShowsOneCardPerBill() {
        TestServer.get();
        TestServer.login("9876543210", "1234");
        BillHistoryActivity screen = open(BillHistoryActivity.class, "100000000001");
        List<List<String>> cards = cards(screen.findViewById(R.id.rvBHMain));
        assertEquals(4, cards.size());
        // The first card is the current month's bill, with an upper-case English "MMM, yy" header
        // such as "MAR, 24" and a due date ten days ahead.
        assertEquals(List.of(YearMonth.now().format(DateTimeFormatter.ofPattern("MMM, yy", Locale.ENGLISH)).toUpperCase(Locale.ENGLISH),
                "100000000001", "Bill No. : 500000000104", "Amount : Rs. 1780.00",
                "Due Date : " + LocalDate.now().plusDays(10).format(DAY)), cards.get(0));
    }

    @Test
    public void billPdfOpensInTheViewerAndDownloads() {
        TestServer.get();
        TestServer.login("9876543210", "1234");
        BillHistoryActivity history = open(BillHistoryActivity.class, "100000000001");
        RecyclerView list = history.findViewById(R.id.rvBHMain);
        cards(list);
        // Clicks the PDF icon on the second card.
        list.getChildAt(1).findViewById(R.id.ivCvBHRVb).performClick();
        VBillPdfActivity screen = Robolectric.buildActivity(VBillPdfActivity.class, shadowOf(history).getNextStartedActivity()).setup().get();
        WebView web = screen.findViewById(R.id.wbVBPdfMain);
        TestServer.idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        String viewer = shadowOf(web).getLastLoadedUrl();
        // The viewer URL wraps the local server's link to that bill's PDF as its url parameter.
        assertTrue(viewer, viewer.startsWith("https://docs.google.com/gview?embedded=true&url=http://127.0.0.1:"));
        assertTrue(viewer, viewer.endsWith("/500000000103.pdf"));

        // The page is reported as finished before the menu is used, as in
        // savingAsksForStorageFirst.
        shadowOf(web).getWebViewClient().onPageFinished(web, viewer);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        shadowOf(screen).clickMenuItem(R.id.haOmDwnld);
        ShadowDownloadManager downloads = shadowOf(screen.getSystemService(DownloadManager.class));
        assertEquals(1, downloads.getRequestCount());
        DownloadManager.Request request = downloads.getRequest(0);
        // The download fetches the PDF link itself, the text after "&url=" (5 characters long),
        // not the viewer page.
        assertEquals(viewer.substring(viewer.indexOf("&url=") + 5), shadowOf(request).getUri().toString());
        // The file goes into the public Downloads folder, named after the bill number.
        assertEquals(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "500000000103.pdf")),
                shadowOf(request).getDestination());
    }

    @Test
    public void billPdfRefusesAnErrorReplyAndALinkThatIsNoPdf() throws Exception {
        TestServer.get();
        TestServer.login("9876543210", "1234");
        // a bill of another consumer
        VBillPdfActivity screen = openPdf("500000000401", "100000000001");
        // Asking for a bill that belongs to a different consumer gets HPMAS03, and the dialog
        // closes the screen.
        assertEquals("Error code HPMAS03- please try again after sometime or if issues persists, contact to customer care", closingDialog(screen));

        // The status holds an HTML link instead of a PDF, so the screen refuses it and loads
        // nothing.
        HttpServer other = TestServer.replying("{\"status\":\"http://127.0.0.1/bills/500000000104.html\"}");
        String bilPdfUrl = ServerConfig.bilPdfUrl;
        ServerConfig.bilPdfUrl = TestServer.url(other);
        try {
            screen = openPdf("500000000104", "100000000001");
            assertEquals("Link not found, please try again after sometime", closingDialog(screen));
            assertNull(shadowOf((WebView) screen.findViewById(R.id.wbVBPdfMain)).getLastLoadedUrl());
        } finally {
            ServerConfig.bilPdfUrl = bilPdfUrl;
            other.stop(0);
        }
    }

    @Test
    public void billPdfPreviewStopsAtAnUntrustedCertificateAndShowsAPageErrorOnce() {
        TestServer.get();
        TestServer.login("9876543210", "1234");
        VBillPdfActivity screen = openPdf("500000000104", "100000000001");
        WebView web = screen.findViewById(R.id.wbVBPdfMain);
        String[] answer = {null};
        // The SSL error comes with a null error object; the handler records which answer the
        // screen gives.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, new SslErrorHandler() {
            public void proceed() { answer[0] = "proceed"; }
            public void cancel() { answer[0] = "cancel"; }
        }, null);
        // The dialog shown for the certificate closes the screen, and the handler must have been
        // cancelled.
        closeDialogOf(screen);
        assertEquals("cancel", answer[0]);

        VBillPdfActivity again = openPdf("500000000104", "100000000001");
        WebView page = again.findViewById(R.id.wbVBPdfMain);
        String viewer = shadowOf(page).getLastLoadedUrl();
        assertEquals(0, TestServer.loadError(page, WebViewClient.ERROR_CONNECT, false)); // an image of the page
        assertEquals(viewer, shadowOf(page).getLastLoadedUrl());
        // A main-frame failure counts as 1 and replaces the viewer with about:blank.
        assertEquals(1, TestServer.loadError(page, WebViewClient.ERROR_CONNECT, true));
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void paymentHistoryShowsOneCardPerPayment() {
        TestServer.get();
        TestServer.login("9876543210", "1234");
        PayHistActivity screen = open(PayHistActivity.class, "100000000001");
        List<List<String>> cards = cards(screen.findViewById(R.id.rvPhMain));
        assertEquals(3, cards.size());
        // The newest payment comes first, dated 16 days back.
        assertEquals(List.of("Ravi Kumar", "100000000001", "Amount : Rs. 1655", "Date : " + LocalDate.now().minusDays(16).format(DAY),
                "Receipt No. : TXN1000000103", "Sub-division : City Central"), cards.get(0));
    }

    @Test
    public void paymentSlipShowsTheReceiptAndSavesItAsPdf() throws IOException {
        TestServer.get();
        TestServer.login("9876543210", "1234");
        PayHistActivity history = open(PayHistActivity.class, "100000000001");
        RecyclerView list = history.findViewById(R.id.rvPhMain);
        cards(list);
        list.getChildAt(1).findViewById(R.id.ivPhDwn).performClick();
        Intent slip = shadowOf(history).getNextStartedActivity();
        VwPaymentSlipActivity screen = Robolectric.buildActivity(VwPaymentSlipActivity.class, slip).setup().get();
        // The slip is shown as inline HTML whose only content is a base64 PNG, which is decoded to
        // check its 400×160 size.
        String page = shadowOf((WebView) screen.findViewById(R.id.wvVwViewPmtSlip)).getLastLoadDataWithBaseURL().data;
        String prefix = "<html><body><img src='data:image/png;base64,";
        assertTrue(page, page.startsWith(prefix));
        // The MIME decoder accepts line breaks inside the base64; the image data ends at the
        // closing single quote.
        byte[] png = Base64.getMimeDecoder().decode(page.substring(prefix.length(), page.indexOf('\'', prefix.length())));
        Bitmap shown = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(400, shown.getWidth());
        assertEquals(160, shown.getHeight());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        shadowOf(screen).clickMenuItem(R.id.haOmSave);
        // The receipt is named Receipt_<txn>_<consumer>.pdf inside a folder on external storage.
        File pdf = new File(Environment.getExternalStorageDirectory(), "ExamplePower/Receipt_TXN1000000102_100000000001.pdf");
        // ISO-8859-1 maps each byte to one char, so the raw PDF bytes can be searched as text.
        String saved = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(saved, saved.startsWith("%PDF") && saved.contains("TXN1000000102") && saved.contains(": 1362)"));
    }

    @Test
    public void savingAsksForStorageFirst() {
        TestServer.get();
        TestServer.login("9876543210", "1234");
        VBillPdfActivity pdf = openPdf("500000000104", "100000000001");
        WebView web = pdf.findViewById(R.id.wbVBPdfMain);
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        shadowOf(pdf).clickMenuItem(R.id.haOmDwnld);
        // Without granted storage, the download requests both permissions with request code 200
        // and queues nothing.
        assertEquals(200, shadowOf(pdf).getLastRequestedPermission().requestCode);
        assertEquals(List.of(STORAGE), List.of(shadowOf(pdf).getLastRequestedPermission().requestedPermissions));
        assertEquals(0, shadowOf(pdf.getSystemService(DownloadManager.class)).getRequestCount());

        Intent slip = new Intent(RuntimeEnvironment.getApplication(), VwPaymentSlipActivity.class).putExtra("TxnNo", "TXN1000000103").putExtra("ConId", "100000000001");
        VwPaymentSlipActivity receipt = Robolectric.buildActivity(VwPaymentSlipActivity.class, slip).setup().get();
        shadowOf(receipt).clickMenuItem(R.id.haOmSave);
        assertEquals(List.of(STORAGE), List.of(shadowOf(receipt).getLastRequestedPermission().requestedPermissions));
        // Likewise, the slip is not written until permission is given.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ExamplePower/Receipt_TXN1000000103_100000000001.pdf").exists());
    }

    @Test
    public void consumptionHistoryShowsEachMonthAndTheChart() {
        TestServer.get();
        TestServer.login("9876543210", "1234");
        CnsmnHistActivity screen = open(CnsmnHistActivity.class, "100000000001");
        List<List<String>> cards = cards(screen.findViewById(R.id.rvCnsmnHMain));
        assertEquals(4, cards.size());
        BarData chart = ((BarChart) screen.findViewById(R.id.vBcCnsmnHist)).getData();
        List<String> months = new ArrayList<>();
        // X labels are in "MM-yy" form, from this month back through the three months before it.
        for (int i = 0; i < 4; i++) months.add(YearMonth.now().minusMonths(i).format(DateTimeFormatter.ofPattern("MM-yy")));
        assertEquals(months, chart.getXVals());
        List<Float> units = new ArrayList<>();
        chart.getDataSetByIndex(0).getYVals().forEach(e -> units.add(e.getVal()));
        // The bar values in the same order as the labels.
        assertEquals(List.of(256f, 240f, 198f, 212f), units);
        assertTrue(cards.get(1).toString(), cards.get(1).containsAll(List.of("Bill No. : 500000000103", "Units : 240", "Amount : Rs. 1655")));
    }

    @Test
    public void emptyHistoriesSayNoneAndClose() throws IOException {
        TestServer.get();
        TestServer.login("9876543210", "1234");
        // 100000000005 has no bills and no payments
        assertEquals("No bill history found", closingDialog(open(BillHistoryActivity.class, "100000000005")));
        assertEquals("No payment history found", closingDialog(open(PayHistActivity.class, "100000000003")));

        CnsmnHistActivity use = open(CnsmnHistActivity.class, "100000000005");
        // The consumption screen also writes the message into its label, which stays on screen
        // behind the dialog.
        assertEquals("No consumption history found", closingDialog(use));
        assertEquals("No consumption history found", ((TextView) use.findViewById(R.id.tvCnsmnHistLabel)).getText().toString());

        // a reply with no keys at all
        HttpServer empty = TestServer.replying("{}");
        String billHistoryUrl = ServerConfig.billHistoryUrl, payHistoryUrl = ServerConfig.payHistoryUrl;
        ServerConfig.billHistoryUrl = ServerConfig.payHistoryUrl = TestServer.url(empty);
        try {
            assertEquals("No bill history found", closingDialog(open(BillHistoryActivity.class, "100000000001")));
            assertEquals("No payment history found", closingDialog(open(PayHistActivity.class, "100000000001")));
        } finally {
            ServerConfig.billHistoryUrl = billHistoryUrl;
            ServerConfig.payHistoryUrl = payHistoryUrl;
            empty.stop(0);
        }
    }

    @Test
    public void errorRepliesAreShownAndClose() throws IOException {
        TestServer.get(); // no login: the session the app holds has ended
        assertEquals("HPMAS02 Please try again after sometime", closingDialog(open(PayHistActivity.class, "100000000001")));
        assertEquals("HPMAS02 Please try again after sometime", closingDialog(open(CnsmnHistActivity.class, "100000000001")));

        // a bill whose units (key 3) are missing
        HttpServer gap = TestServer.replying("{\"0\":\"1\",\"1\":\"JAN, 24\",\"2\":\"100\",\"4\":\"2024-01-10\",\"5\":\"Paid\",\"6\":\"500000000901\"}");
        String billHistoryUrl = ServerConfig.billHistoryUrl;
        ServerConfig.billHistoryUrl = TestServer.url(gap);
        try {
            assertTrue(closingDialog(open(BillHistoryActivity.class, "100000000001")).startsWith("Cannot read data"));
        } finally {
            ServerConfig.billHistoryUrl = billHistoryUrl;
            gap.stop(0);
        }
    }

    private static <T extends Activity> T open(Class<T> screen, String conId) {
        // The history screens read the consumer from the "ConId" extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("ConId", conId);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static VBillPdfActivity openPdf(String billNo, String conId) {
        // The viewer takes the bill number as "opbel" and the consumer as "conID".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VBillPdfActivity.class).putExtra("opbel", billNo).putExtra("conID", conId);
        VBillPdfActivity screen = Robolectric.buildActivity(VBillPdfActivity.class, intent).setup().get();
        // Returns once there is either a refusal dialog or a loaded URL, so both outcomes can be
        // tested through it.
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                || shadowOf((WebView) screen.findViewById(R.id.wbVBPdfMain)).getLastLoadedUrl() != null);
        return screen;
    }

    /** The texts of each card, once the reply has filled the list. */
    private static List<List<String>> cards(RecyclerView list) {
        TestServer.idleUntil(() -> list.getAdapter() != null);
        list.measure(0, 0);
        // Laying out at a fixed size binds the visible rows as children; only those children are
        // read.
        list.layout(0, 0, 1000, 2000);
        List<List<String>> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collect(list.getChildAt(i), texts);
            cards.add(texts);
        }
        return cards;
    }

    /**
     * Depth first, including hidden and empty TextViews; a group that is itself a TextView would
     * also be walked.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
    }

    /** Waits for the screen's dialog, checks that its OK closes the screen, and returns its message. */
    private static String closingDialog(Activity screen) {
        // Any dialog counts here, showing or not.
        TestServer.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        String message = TestServer.message(ShadowDialog.getLatestDialog());
        closeDialogOf(screen);
        return message;
    }

    private static void closeDialogOf(Activity screen) {
        TestServer.click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        // Resetting keeps a later getLatestDialog from returning this dialog when a test opens
        // several screens.
        ShadowDialog.reset();
    }
}
