package com.drararo.omber.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's native PDF writer, which Robolectric lacks (a Robolectric shadow, on the
 * test class path only). Pages start on a canvas the size of their content area, can be drawn on,
 * finish and are written; instead of PDF, writeTo writes one line per page with what was drawn
 * on it, as Robolectric's canvas describes it (each bitmap with where it was placed).
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    private final List<String> finishedPages = new ArrayList<>();

    /**
     * Unlike PdfDocument, starting a page while another is unfinished throws nothing here.
     */
    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo pageInfo) {
        Rect content = pageInfo.getContentRect();
        Canvas canvas = new Canvas(Bitmap.createBitmap(content.width(), content.height(), Bitmap.Config.ARGB_8888));
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas),
                ClassParameter.from(PdfDocument.PageInfo.class, pageInfo));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        ShadowCanvas canvas = Shadow.extract(page.getCanvas());
        finishedPages.add(canvas.getDescription().replace('\n', ' '));
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        for (String page : finishedPages) {
            out.write(("page: " + page + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Empty here, whereas PdfDocument.close releases the document and makes later calls throw.
     */
    @Implementation
    protected void close() {
    }
}
