/*
 * A plain stand-in for the host's PDF writer: Robolectric's android.graphics.pdf.PdfDocument has
 * no native document, so startPage throws "document is closed!". Registered for every run in the
 * host (src/test/resources/robolectric.properties). Each finished page keeps its PageInfo's size
 * and the text drawn on its canvas, as the host's canvas records it; writeTo writes them as a PDF
 * with one uncompressed text object per drawn text, at its position, in Helvetica (not embedded).
 * The canvas keeps the paint but not its size at the time of drawing, so all text is one size.
 * No images, no lines. It builds with the tests, where Robolectric's annotations are.
 */
package pdfwriter;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

@Implements(PdfDocument.class)
public class PdfDocumentStandIn {
    private static final int TEXT_SIZE = 6;

    @RealObject
    private PdfDocument document;

    /** Each finished page: its MediaBox and its content stream. */
    private final List<String> boxes = new ArrayList<>();
    private final List<String> contents = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        // Any non-zero handle will do, since no native document exists behind it.
        return 1;
    }

    /** The page's canvas is one of the host's own, which records what is drawn on it. */
    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        // Width, height and content rect are ignored, unlike PdfDocument, which sizes the page's
        // canvas from them.
        return reflector(CanvasReflector.class).nInitRaster(0);
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        ShadowCanvas canvas = page == null || page.getCanvas() == null ? null : Shadow.extract(page.getCanvas());
        reflector(DocumentReflector.class, document).finishPage(page);
        int height = page.getInfo().getPageHeight();
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
            ShadowCanvas.TextHistoryEvent text = canvas.getDrawnTextEvent(i);
            // PDF measures y upward from the bottom: on a page 842 high, text drawn at y 100 lands
            // at 742.
            content.append("BT /F1 ").append(TEXT_SIZE).append(" Tf ").append(text.x).append(' ').append(height - text.y)
                    .append(" Td (").append(text.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)"))
                    .append(") Tj ET\n");
        }
        boxes.add("[0 0 " + page.getInfo().getPageWidth() + " " + height + "]");
        contents.add(content.toString());
    }

    /** Objects: 1 catalog, 2 page tree, 3 font, then for each page its page and its content stream. */
    @Implementation
    protected void nativeWriteTo(long nativeDocument, OutputStream out, byte[] chunk) throws IOException {
        // nativeDocument and chunk are unused; the whole file is built in memory and then written
        // to out in one go.
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < boxes.size(); i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        write(pdf, "%PDF-1.4\n");
        object(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>");
        object(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + boxes.size() + " >>");
        object(pdf, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < boxes.size(); i++) {
            object(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox " + boxes.get(i)
                    + " /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            // Characters outside ISO-8859-1 become '?', where PdfDocument would draw them.
            byte[] stream = contents.get(i).getBytes(StandardCharsets.ISO_8859_1);
            object(pdf, offsets, "<< /Length " + stream.length + " >>\nstream\n" + contents.get(i) + "endstream");
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(pdf, table.toString());
        pdf.writeTo(out);
    }

    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) {
        offsets.add(pdf.size());
        write(pdf, offsets.size() + " 0 obj\n" + body + "\nendobj\n");
    }

    private static void write(ByteArrayOutputStream pdf, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        pdf.write(bytes, 0, bytes.length);
    }

    @ForType(Canvas.class)
    interface CanvasReflector {
        @Static
        long nInitRaster(long bitmap);
    }

    @ForType(PdfDocument.class)
    interface DocumentReflector {
        @Direct
        void finishPage(PdfDocument.Page page);
    }
}
