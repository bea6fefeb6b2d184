/*
 * Robolectric sends PdfDocument's native calls to these methods. Each started page gets a canvas
 * whose drawing reaches no output, nativeFinishPage counts the page, and nativeWriteTo turns that
 * count into PDF text.
 */
package com.zalmefen.passguardpro;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for the device's native PDF writer behind android.graphics.pdf.PdfDocument, which
 * Robolectric lacks: each page draws on an empty raster canvas, and writeTo writes a minimal PDF
 * with one blank page object per finished page.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /**
     * Grows by one per nativeFinishPage and is never reset, so nativeWriteTo lists every page
     * finished so far.
     */
    private int pages;

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        // The page size and content box are ignored, and Canvas's own native raster setup supplies
        // the canvas.
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void nativeFinishPage(long document) {
        pages++;
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Kids [");
        for (int i = 0; i < pages; i++) {
            // Objects 1 and 2 are the catalog and page tree, so pages start at 3: two pages give
            // "[3 0 R 4 0 R ]".
            pdf.append(i + 3).append(" 0 R ");
        }
        pdf.append("] /Count ").append(pages).append(" >> endobj\n");
        for (int i = 0; i < pages; i++) {
            // Every page gets the A4 size in points, whatever width and height the page was
            // started with.
            pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] >> endobj\n");
        }
        out.write(pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n").toString().getBytes(StandardCharsets.US_ASCII));
    }

    @Implementation
    protected void nativeClose(long document) {
    }
}
