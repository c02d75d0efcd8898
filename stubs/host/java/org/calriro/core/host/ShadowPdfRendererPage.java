// Stand-in for android.graphics.pdf.PdfRenderer.Page on the Robolectric test host, where the framework
// class cannot render. Apache PDFBox draws the page; its pixels are copied into the Bitmap.
package org.calriro.core.host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.rendering.RenderDestination;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/** Size in points after the page's rotation; render() draws over what the bitmap already holds, as on a device. */
@Implements(PdfRenderer.Page.class)
public class ShadowPdfRendererPage {
    @RealObject private PdfRenderer.Page real;
    private ShadowPdfRenderer owner;
    private int index;
    private int width;
    private int height;
    private boolean closed;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
        owner = Shadow.extract(renderer);
        this.index = index;
        PDPage page = owner.document().getPage(index);
        PDRectangle box = page.getCropBox();
        boolean turned = page.getRotation() % 180 != 0;
        // Whole points, cut off like the framework's conversion of the page size.
        width = (int) (turned ? box.getHeight() : box.getWidth());
        height = (int) (turned ? box.getWidth() : box.getHeight());
    }

    @Implementation
    protected int getWidth() {
        return width;
    }

    @Implementation
    protected int getHeight() {
        return height;
    }

    /**
     * Without a transform the page is stretched to destClip, or to the whole bitmap when destClip is
     * null. A transform maps page points to bitmap pixels.
     */
    @Implementation
    protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
        throwIfClosed();
        if (destination.getConfig() != Bitmap.Config.ARGB_8888) {
            throw new IllegalArgumentException("Unsupported pixel format");
        }
        int bitmapWidth = destination.getWidth();
        int bitmapHeight = destination.getHeight();
        Rect clip = destClip == null ? new Rect(0, 0, bitmapWidth, bitmapHeight) : destClip;
        if (clip.left < 0 || clip.top < 0 || clip.right > bitmapWidth || clip.bottom > bitmapHeight) {
            throw new IllegalArgumentException("destBounds not in destination");
        }
        if (renderMode != PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
                && renderMode != PdfRenderer.Page.RENDER_MODE_FOR_PRINT) {
            throw new IllegalArgumentException("Unsupported render mode");
        }
        AffineTransform pageToBitmap;
        if (transform == null) {
            pageToBitmap = new AffineTransform(clip.width() / (double) width, 0, 0,
                    clip.height() / (double) height, clip.left, clip.top);
        } else {
            float[] values = new float[9];
            transform.getValues(values);
            if (values[Matrix.MPERSP_0] != 0 || values[Matrix.MPERSP_1] != 0 || values[Matrix.MPERSP_2] != 1) {
                throw new IllegalArgumentException("transform not affine");
            }
            pageToBitmap = new AffineTransform(values[Matrix.MSCALE_X], values[Matrix.MSKEW_Y],
                    values[Matrix.MSKEW_X], values[Matrix.MSCALE_Y],
                    values[Matrix.MTRANS_X], values[Matrix.MTRANS_Y]);
        }
        // The page is drawn on a clear layer, then laid over the bitmap's present pixels.
        BufferedImage layer = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = layer.createGraphics();
        try {
            graphics.setBackground(new Color(0, 0, 0, 0));
            graphics.clipRect(clip.left, clip.top, clip.width(), clip.height());
            graphics.transform(pageToBitmap);
            // The page is drawn by Apache PDFBox through Java2D instead of the framework's native
            // PDFium renderer, so glyph shapes and anti-aliased edges may differ slightly from a
            // device; print mode here only selects PDFBox's print destination.
            new PDFRenderer(owner.document()).renderPageToGraphics(index, graphics, 1f, 1f,
                    renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT
                            ? RenderDestination.PRINT : RenderDestination.VIEW);
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        } finally {
            graphics.dispose();
        }
        // The bitmap's present pixels are copied out, overlaid with the page layer in Java2D and
        // written back whole, where the framework renders into the bitmap natively.
        int[] pixels = new int[bitmapWidth * bitmapHeight];
        destination.getPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
        BufferedImage result = new BufferedImage(bitmapWidth, bitmapHeight, BufferedImage.TYPE_INT_ARGB);
        result.setRGB(0, 0, bitmapWidth, bitmapHeight, pixels, 0, bitmapWidth);
        Graphics2D over = result.createGraphics();
        over.drawImage(layer, 0, 0, null);
        over.dispose();
        result.getRGB(0, 0, bitmapWidth, bitmapHeight, pixels, 0, bitmapWidth);
        destination.setPixels(pixels, 0, bitmapWidth, 0, 0, bitmapWidth, bitmapHeight);
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        closed = true;
        owner.pageClosed(real);
    }

    private void throwIfClosed() {
        if (closed) throw new IllegalStateException("Already closed");
    }
}
