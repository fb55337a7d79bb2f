/*
 * Stand-in for android.graphics.pdf.PdfRenderer.Page (see ShadowPdfRenderer): a page's size in
 * points, and the page drawn by Apache PDFBox, scaled to fill the given Bitmap.
 */
package pdf;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    private ShadowPdfRenderer owner;
    private int index;
    private PDRectangle box;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        owner = Shadow.extract(renderer);
        this.index = index;
        box = owner.document.getPage(index).getCropBox();
    }

    @Implementation
    protected int getWidth() {
        return (int) box.getWidth();
    }

    @Implementation
    protected int getHeight() {
        return (int) box.getHeight();
    }

    /**
     * Unlike Android, which applies destClip and transform and rejects a bad renderMode or
     * non-ARGB_8888 Bitmap, this stub ignores those arguments and stretches the crop box over the
     * whole Bitmap on white.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        int width = destination.getWidth();
        int height = destination.getHeight();
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setBackground(Color.WHITE);
        graphics.clearRect(0, 0, width, height);
        graphics.scale(width / box.getWidth(), height / box.getHeight());
        try {
            synchronized (owner) {
                owner.renderer.renderPageToGraphics(index, graphics);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            graphics.dispose();
        }
        destination.setPixels(image.getRGB(0, 0, width, height, null, 0, width), 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void close() {
        owner.pageOpen = false;
    }
}
