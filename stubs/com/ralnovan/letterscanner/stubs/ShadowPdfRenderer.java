// Stand-in for the device's PDF renderer (pdfium), which the Robolectric host lacks: shadows of
// android.graphics.pdf.PdfRenderer and PdfRenderer.Page that hand the work to Apache PDFBox.
package com.ralnovan.letterscanner.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {

    @RealObject
    PdfRenderer realRenderer;
    ParcelFileDescriptor input;
    PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        this.input = input;
        // PDFBox throws IOException on bytes that are not a PDF, as the device does.
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    /**
     * Android's openPage throws when another page is still open or the index is out of range; this
     * stub checks neither, and its page close does nothing.
     */
    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
        input.close();
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {

        PDDocument document;
        int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            document = ((ShadowPdfRenderer) Shadow.extract(renderer)).document;
            this.index = index;
        }

        // The size is in points, from the page's media box.
        @Implementation
        protected int getWidth() {
            return (int) document.getPage(index).getMediaBox().getWidth();
        }

        @Implementation
        protected int getHeight() {
            return (int) document.getPage(index).getMediaBox().getHeight();
        }

        // The page is scaled to fill the whole bitmap; the callers pass no clip and no transform.
        @Implementation
        protected void render(Bitmap bitmap, Rect destClip, Matrix transform, int renderMode) throws IOException {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();
            new PDFRenderer(document).renderPageToGraphics(index, graphics, (float) w / getWidth(), (float) h / getHeight());
            graphics.dispose();
            bitmap.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
        }
    }
}
