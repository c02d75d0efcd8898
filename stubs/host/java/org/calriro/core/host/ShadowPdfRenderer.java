// Stand-in for android.graphics.pdf.PdfRenderer on the Robolectric test host, where the framework
// class throws NoSuchMethodError. Apache PDFBox reads the document; ShadowPdfRendererPage draws it.
package org.calriro.core.host;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/** Like the framework class: owns the descriptor, opens one page at a time, closes the descriptor on close(). */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer real;
    private ParcelFileDescriptor input;
    private PDDocument document;
    private PdfRenderer.Page current;

    /** Reads the whole file from offset 0 without closing the descriptor, which this renderer now owns. */
    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        if (input == null) throw new NullPointerException("input cannot be null");
        FileChannel channel = new FileInputStream(input.getFileDescriptor()).getChannel();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.allocate(64 * 1024);
        long position = 0;
        int read;
        while ((read = channel.read(buffer, position)) > 0) {
            bytes.write(buffer.array(), 0, read);
            position += read;
            buffer.clear();
        }
        try {
            document = Loader.loadPDF(bytes.toByteArray());
        } catch (IOException error) {
            // A file that needs a password makes PDFBox throw an IOException, so this stub reports
            // it as an IOException, unlike the framework class, which throws SecurityException for
            // it.
            throw new IOException("file not in PDF format or corrupted", error);
        }
        this.input = input;
    }

    @Implementation
    protected int getPageCount() {
        throwIfClosed();
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        throwIfClosed();
        if (current != null) throw new IllegalStateException("Current page not closed");
        if (index < 0 || index >= document.getNumberOfPages()) {
            throw new IllegalArgumentException("Invalid page index");
        }
        current = Shadow.newInstance(PdfRenderer.Page.class,
                new Class<?>[] {PdfRenderer.class, int.class}, new Object[] {real, index});
        return current;
    }

    @Implementation
    protected void close() {
        throwIfClosed();
        if (current != null) throw new IllegalStateException("Current page not closed");
        try {
            document.close();
            input.close();
        } catch (IOException ignored) {
            // Closing quietly, as the framework does.
        }
        document = null;
        input = null;
    }

    PDDocument document() {
        throwIfClosed();
        return document;
    }

    void pageClosed(PdfRenderer.Page page) {
        if (current == page) current = null;
    }

    private void throwIfClosed() {
        if (document == null) throw new IllegalStateException("Already closed");
    }
}
