/*
 * Displays a payment receipt built from intent extras and saves it to external storage on request.
 * onCreate reads TxnNo, ConId and ConName into fields and draws a 400×160 bitmap with them plus
 * PmtDate, PmtMode and Amt. It then shows the bitmap in a WebView as a base64 PNG data URI. On API
 * 23 and up, the save menu item checks read and write storage permissions, asks for them when
 * missing, and writes a freshly drawn one-page PDF once they are granted; on older versions it
 * writes the bitmap as a JPEG. Both writers name the file from the transaction and consumer IDs
 * under an ExamplePower folder and offer a chooser to open it.
 */
package com.renvovia.mhpsebseva;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class VwPaymentSlipActivity extends AppCompatActivity {

    WebView webView;
    ProgressBar progressBar;

    String txnNo;
    String consumerId;
    String consumerName;

    /**
     * Drawn once in onCreate. Both the WebView image and the JPEG save use it, while the PDF is
     * drawn again from the extras.
     */
    Bitmap receiptBitmap;

    // declare custom font variables
    Typeface typeface;

    /**
     * Requires both read and write storage permission. Below API 23 it returns false, but the menu
     * handler only calls it on 23 and up.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {

            int readcheck= ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_EXTERNAL_STORAGE);
            int writecheck= ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            return(readcheck == PackageManager.PERMISSION_GRANTED && writecheck == PackageManager.PERMISSION_GRANTED );
        }
        else
        {
            return false;
        }
    }

    /**
     * Requests both permissions under code 200, the literal that onRequestPermissionsResult
     * checks. The answer arrives there asynchronously, so the return value is always false and
     * says nothing about the grant.
     */
    private boolean requestStoragePermission() {

        final int REQUEST_WRITE_CODE = 200;

        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_CODE);

        return false;
    }


    /**
     * Writes "Receipt_<txnNo>_<consumerId>.jpg" into ExamplePower under the external storage root.
     * mkdirs creates any missing parent folders.
     */
    private void saveReceiptImage(Bitmap image, String filename) {

        String root= Environment.getExternalStorageDirectory().toString();
        File myDir= new File(root+"/ExamplePower");
        myDir.mkdirs();
        String fname="Receipt_" + txnNo + "_" + consumerId + ".jpg";

        File file = new File(myDir, fname);
        // Deleting first makes a repeat save of the same receipt replace the earlier file.
        if(file.exists()){
            file.delete();
        }
        try {
            FileOutputStream out=new FileOutputStream(file);
            image.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(Uri.fromFile(file),"image/*");

            if (target.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(target, "Open image using"));
            } else {
                Toast.makeText(this, "No application found to open image, Receipt saved  to phone gallary", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("File Error", e.getMessage());
            Toast.makeText(this, "Could not save receipt to gallery, Please provide storage permission to app", Toast.LENGTH_LONG).show();
        }

        // This runs after the try even when writing failed, asking the media scanner to index the
        // path so the gallery lists the JPEG. The completion callback does nothing.
        MediaScannerConnection.scanFile(this, new String[] { file.toString() } , null, new MediaScannerConnection.OnScanCompletedListener() {
            public void onScanCompleted(String path, Uri uri) {

            }
        });

    }



    public void saveReceiptPdf(Bitmap image, String filename){

        PdfDocument myPdfDocument = new PdfDocument();

        // A single page, 594 wide by 841 high in PDF points, numbered 1.
        PdfDocument.PageInfo myPageInfo1 = new PdfDocument.PageInfo.Builder(594, 841, 1).create();
        PdfDocument.Page myPage1 = myPdfDocument.startPage(myPageInfo1);

        Canvas canvas = myPage1.getCanvas();
        canvas.drawColor(Color.WHITE);

        Paint paint=new Paint();
        paint.setTypeface(typeface);

        //draw bitmap on PDF, Scale it
        Bitmap logoRaw=BitmapFactory.decodeResource(getResources(), R.drawable.ps);
        Bitmap logoBitmap=Bitmap.createScaledBitmap(logoRaw,30,30,true);
        // Header layout: the 30×30 logo sits at (197, 30), and text starts to its right at x 227
        // with the title baseline at 44 and the subtitle at 55. The rule runs at y 61 from x 197
        // to 400 (227 + 173).
        int logoLeft=197;
        int logoTop=30;
        canvas.drawBitmap(logoBitmap,logoLeft,logoTop,paint);
        int textLeft=logoLeft+30;
        int textTop=logoTop+14;
        //draw Text
        paint.setTextSize(15);
        canvas.drawText("ExamplePower Ltd.", textLeft, textTop, paint);

        paint.setTextSize(8);
        canvas.drawText("Receipt for Electricity Bill Payment", textLeft, (textTop+11), paint);

        //draw line under logo and text
        canvas.drawLine(logoLeft, logoTop+31, textLeft+173, logoTop+31, paint);

        //Draw consumer Detials in next line

        paint.setTextSize(7);

        int lineOffset=6;
        int spaceOffset=8;
        // Detail baselines are 67, 75, 83 and 91, then steps of 10 give 101 for the mode and 111
        // for the amount. The rules below fall at 112 and 117, with the footer at 116, each as
        // logoTop plus a constant minus lineOffset.
        int lineTop=logoTop+37;

        canvas.drawText("Consumer ID      : " + consumerId, logoLeft, lineTop, paint);
        lineTop+=spaceOffset;
        canvas.drawText("Name                 : " + consumerName, logoLeft, lineTop, paint);
        lineTop+=spaceOffset;
        canvas.drawText("Transaction ID   : " + txnNo, logoLeft, lineTop, paint);
        lineTop+=spaceOffset;
        // The extras are read again here; a missing one prints as "null".
        canvas.drawText("Payment Date   : " + getIntent().getStringExtra("PmtDate"), logoLeft, lineTop, paint);
        lineTop+=spaceOffset+2;
        canvas.drawText("Payment Mode  : " + getIntent().getStringExtra("PmtMode"), logoLeft, lineTop, paint);
        lineTop+=spaceOffset+2;
        canvas.drawText("Amount             : " + getIntent().getStringExtra("Amt"), logoLeft, lineTop, paint);

        //draw line
        canvas.drawLine(logoLeft, logoTop+88-lineOffset, textLeft+173, logoTop+88-lineOffset, paint);

        paint.setTextSize(4);
        canvas.drawText("This is software generated receipt, needs no signature", logoLeft, logoTop+92-lineOffset, paint);

        canvas.drawLine(logoLeft, logoTop+93-lineOffset, textLeft+173, logoTop+93-lineOffset, paint);

        myPdfDocument.finishPage(myPage1);

        //now Save PDF to local storage

        String root= Environment.getExternalStorageDirectory().toString();
        File myDir= new File(root+"/ExamplePower");
        // mkdir creates only the last folder, so the storage root must already exist.
        myDir.mkdir();
        String fname="Receipt_" + txnNo + "_" +consumerId+".pdf";

        File file = new File(myDir, fname);
        if(file.exists()){
            file.delete();
        }

        try{
            FileOutputStream out = new FileOutputStream(file) ;
            myPdfDocument.writeTo(out);
            out.close();

            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setDataAndType(Uri.fromFile(file),"application/pdf");
            // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
            target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            if (target.resolveActivity(getPackageManager()) != null) {
                startActivity(Intent.createChooser(target, "Open PDF using"));
            } else {
                Toast.makeText(this, "No application found to open pdf, Receipt PDF Saved to " +  root+"/ExamplePower/" +  fname, Toast.LENGTH_SHORT).show();
            }

        } catch(Exception e) {

            e.printStackTrace();

            Toast.makeText(this, "Could not save receipt pdf, Please provide storage permission to app", Toast.LENGTH_LONG).show();
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // The document is closed after either outcome, releasing its pages.
        myPdfDocument.close();

    }

    /**
     * On any certificate error during a load, asks the user what to do: Continue calls proceed and
     * Cancel aborts the load. If the activity is finishing, neither is called.
     */
    private class SslWebViewClient extends WebViewClient {

        //override and check ssl errors
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {

            if (!isFinishing() ) {

                //show alert dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(VwPaymentSlipActivity.this);
                builder.setMessage(R.string.ssl_notif);
                builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.proceed();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        handler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vw_payment_slip);

        // An empty VmPolicy replaces the process-wide one. This removes the file URI exposure
        // check that both save methods would otherwise trip.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        progressBar= findViewById(R.id.pbVwPaySlip);
        // The bar is shown and hidden within this one method, all on the main thread.
        progressBar.setVisibility(View.VISIBLE);

        // create typeface object to use loaded font in file
        typeface = Typeface.createFromAsset(getAssets(), "ur.ttf");

        Toolbar toolbar=findViewById(R.id.tbVwPayslip);
        setSupportActionBar(toolbar);

        //Show the Back Button
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Header click will close current activity
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Missing extras stay null, and string concatenation then draws them as "null" on the
        // receipt.
        txnNo=getIntent().getStringExtra("TxnNo");
        consumerId=getIntent().getStringExtra("ConId");
        consumerName=getIntent().getStringExtra("ConName");

        webView =findViewById(R.id.wvVwViewPmtSlip);
        webView.setWebViewClient(new SslWebViewClient());
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);

        //receipt image
        receiptBitmap=Bitmap.createBitmap(400, 160, Bitmap.Config.ARGB_8888);

        // Everything drawn on this canvas goes straight into receiptBitmap.
        Canvas canvas = new Canvas(receiptBitmap);
        canvas.drawColor(Color.WHITE);
        Paint textPaint=new Paint();
        textPaint.setTypeface(typeface);

        //draw image
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ps);
        //scale bitmap to (width,height)
        bitmap = Bitmap.createScaledBitmap(bitmap, 30, 30, true);
        //source, x,y, paint
        canvas.drawBitmap(bitmap, 0, 0, textPaint);

        textPaint.setColor(Color.BLACK);

        //set text properties
        textPaint.setTextSize(17);
        canvas.drawText("ExamplePower Ltd.", 32, 15, textPaint);
        textPaint.setTextSize(10);
        canvas.drawText("Receipt for Electricity Bill Payment", 32, 27, textPaint);

        //draw Line
        canvas.drawLine(0, 35, 500, 35, textPaint);

        //Now draw receipt detials

        int textX = 10;
        int textY = 35;
        int lineGap = 15;

        // On the 400×160 bitmap, the logo sits at (0,0), the title baselines at 15 and 27, and the
        // first rule at 35; rules are drawn 500 wide and clipped at 400. Detail baselines start at
        // 55 and step by 15: 55, 70, 85, 100, 115, 130. Then come a rule at 135, the footer at 145
        // and a last rule at 147, all inside the height of 160.
        textY += 20;
        textPaint.setTextSize(13);
        canvas.drawText("Consumer ID       : " + consumerId, textX, textY, textPaint);
        textY += lineGap;
        canvas.drawText("Name                    : " + consumerName, textX, textY, textPaint);
        textY += lineGap;
        canvas.drawText("Transaction ID    : " + txnNo, textX, textY, textPaint);
        textY += lineGap;
        canvas.drawText("Payment Date   : " + getIntent().getStringExtra("PmtDate"), textX, textY, textPaint);
        textY += lineGap;
        canvas.drawText("Payment Mode : " + getIntent().getStringExtra("PmtMode"), textX, textY, textPaint);
        textY += lineGap;
        canvas.drawText("Amount                : " + getIntent().getStringExtra("Amt"), textX, textY, textPaint);
        textY += 5;

        //draw Line
        canvas.drawLine(0, textY, 500, textY, textPaint);
        textY += 10;
        textPaint.setTextSize(10);
        canvas.drawText("This is software generated receipt, needs no signature", textX, textY, textPaint);
        textY += 2;
        canvas.drawLine(0, textY, 500, textY, textPaint);


        ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();

        // PNG is lossless, so the quality argument is ignored.
        receiptBitmap.compress(Bitmap.CompressFormat.PNG, 100, pngBytes);
        String receiptBase64 = Base64.encodeToString(pngBytes.toByteArray(), Base64.DEFAULT);

        String html="<html><body><img src='{IMAGE_PLACEHOLDER}' /></body></html>";
        // Embedding the image as a base64 data URI shows the bitmap without writing any file.
        html=html.replace("{IMAGE_PLACEHOLDER}","data:image/png;base64," + receiptBase64);

        webView.loadDataWithBaseURL("file:///android_asset/" , html, "text/html", "utf-8", "");

        progressBar.setVisibility(View.GONE);

    }
    
    
    //Options Menu

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.save, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int menuItemId = item.getItemId();

        if (menuItemId == R.id.haOmSave) {

            // On API 23 and up, the PDF is written only once permissions are granted: the first
            // tap only asks, and the PDF is then written from onRequestPermissionsResult. Below
            // 23, storage permissions are granted at install, so the JPEG is written with no
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if(hasStoragePermission()) {
                    saveReceiptPdf(receiptBitmap, txnNo);
                }
                else {
                    requestStoragePermission();
                }
            }
           else {
             saveReceiptImage(receiptBitmap, txnNo);
            }

        }

        // Returns true for every item, handled or not.
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){

        if(requestCode == 200) {

            if (grantResults.length > 0) {
                // Result indices follow the request order, 0 for READ and 1 for WRITE, and both
                // must be granted before the PDF is written.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                    saveReceiptPdf(receiptBitmap, txnNo);
                } else if(ActivityCompat.shouldShowRequestPermissionRationale(VwPaymentSlipActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) ||

                ActivityCompat.shouldShowRequestPermissionRationale(VwPaymentSlipActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))

                    {

                        // A rationale for either permission means the user refused but can be
                        // asked again, so OK repeats the request.
                        Snackbar.make(webView, "Permissions required, kindly provide all requested permissions", Snackbar.LENGTH_LONG)
                                .setAction("OK", new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {

                            requestStoragePermission();

                        }
                                })
                        .show();
                } else {

                    // When neither permission calls for a rationale, the snackbar offers the app's
                    // system details page instead of another request. This screen finishes after
                    // launching that page.
                    Snackbar.make(webView, "Kindly provide all requested permissions", Snackbar.LENGTH_LONG)
                            .setAction("Settings", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                                Uri.fromParts("package", VwPaymentSlipActivity.this.getPackageName(), null));
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intent);

                                    finish();
                                }
                            }).show();
                }
            }
        }

    }   //onRequestPermissionsResult

}
