/*
 * Holds the state of one print job across the print framework's callbacks and the editor page's
 * render calls. createJob hands an adapter to PrintManager, onLayout records the chosen attributes
 * and reports a single page, and onWrite opens a PDF and its page and then asks the page to
 * render. The page then reads getPrintSettingsJson, sends tiles through printImageToPage and ends
 * with endPrintPage, which writes or abandons the PDF and closes it in every case. The fields set
 * in onWrite are read by those later calls, so they must come after it.
 */
package com.drararo.omber.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.util.Base64;
import android.webkit.WebView;

import com.drararo.omber.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * One print job: the options chosen in the print dialog, and the single PDF page onto which
 * the editor draws its tiles before the page is written to the print system's destination.
 */
public class PrintContext {

    /**
     * Print options fixed at construction and passed to the page unchanged.
     */
    final boolean selectedOnly;
    final boolean center;
    final boolean fit;
    final float extraMargins;

    /**
     * Set by onLayout and used by onWrite to size the PDF, so a write relies on a layout having
     * run first.
     */
    PrintAttributes attributes;
    PrintedPdfDocument pdf;
    PdfDocument.Page page;
    ParcelFileDescriptor destination;
    PrintDocumentAdapter.WriteResultCallback writeCallback;
    int numTiles = 0;
    /**
     * Set by the cancellation listener and read when the page ends the job; volatile so the
     * listener's write is seen by the thread that reads it.
     */
    volatile boolean isCanceled = false;

    PrintContext(boolean selectedOnly, boolean center, boolean fit, float extraMargins) {
        this.selectedOnly = selectedOnly;
        this.center = center;
        this.fit = fit;
        this.extraMargins = extraMargins;
    }

    static PrintContext startPrint(boolean selectedOnly, boolean center, boolean fit, float extraMargins) {
        return new PrintContext(selectedOnly, center, fit, extraMargins);
    }

    void createJob(Activity activity, PrintDocumentAdapter adapter) {
        PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        // Null attributes let the print dialog start from its own defaults; the app name becomes
        // the job name.
        printManager.print(activity.getString(R.string.app_name), adapter, null);
    }

    void onLayout(Context context, PrintAttributes oldAttributes, PrintAttributes newAttributes,
                  CancellationSignal cancellationSignal,
                  PrintDocumentAdapter.LayoutResultCallback callback, Bundle extras) {
        // A cancelled layout must still be answered, through onLayoutCancelled, and it leaves
        // attributes as they were.
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        attributes = newAttributes;
        PrintDocumentInfo info = new PrintDocumentInfo.Builder("drawing.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1)
                .build();
        // The second argument tells the framework whether the content changed; it is false when
        // the layout is repeated with equal attributes.
        callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
    }

    /** Opens the page, then asks the editor to render it in tiles; endPrintPage finishes it. */
    void onWrite(Activity activity, PageRange[] pages, ParcelFileDescriptor destination,
                 CancellationSignal cancellationSignal,
                 PrintDocumentAdapter.WriteResultCallback callback) {
        this.destination = destination;
        writeCallback = callback;
        // Resets the per-job state so that a repeated write on the same context starts fresh.
        numTiles = 0;
        // A cancel that came before the listener was attached is caught here; later ones arrive
        // through the listener.
        isCanceled = cancellationSignal.isCanceled();
        cancellationSignal.setOnCancelListener(() -> isCanceled = true);
        pdf = new PrintedPdfDocument(activity, attributes);
        // Only page 0 is started, matching the page count of 1 reported by onLayout.
        page = pdf.startPage(0);
        WebView webview = activity.findViewById(R.id.webview);
        // Rendering continues in the page after this returns; no tile has been drawn yet.
        webview.evaluateJavascript("window.invokePrintRender()", null);
    }

    /** The options and the page's geometry (page size and printable area) in PDF points. */
    String getPrintSettingsJson() {
        try {
            // Needs the pdf from onWrite; the content rect is the page minus the printer's
            // margins, in 1/72-inch points.
            Rect content = pdf.getPageContentRect();
            return new JSONObject()
                    .put("selectedOnly", selectedOnly)
                    .put("center", center)
                    .put("fit", fit)
                    .put("extraMargins", extraMargins)
                    .put("pageWidth", pdf.getPageWidth())
                    .put("pageHeight", pdf.getPageHeight())
                    .put("printableLeft", content.left)
                    .put("printableTop", content.top)
                    .put("printableRight", content.right)
                    .put("printableBottom", content.bottom)
                    .toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Draws one tile at x, y of the printable area, scaled to width by height. */
    void printImageToPage(int x, int y, String base64Png, int width, int height) {
        byte[] png = Base64.decode(base64Png, Base64.DEFAULT);
        Bitmap tile = BitmapFactory.decodeByteArray(png, 0, png.length);
        if (tile != null && page != null) {
            // A null source rect takes the whole bitmap and scales it into the target; e.g. a
            // 512×512 tile drawn with width and height 256 at (0, 256) fills (0, 256) to (256,
            // 512) at half size.
            page.getCanvas().drawBitmap(tile, null, new Rect(x, y, x + width, y + height), null);
        }
        // Counted even when decoding failed or the page is already gone.
        numTiles++;
    }

    void endPrintPage(int numTiles, boolean isFail) {
        try {
            // Cancellation takes precedence over failure, and neither of them writes the page to
            // the destination.
            if (isCanceled) {
                writeCallback.onWriteCancelled();
            } else if (isFail) {
                writeCallback.onWriteFailed("The drawing could not be printed");
            } else {
                pdf.finishPage(page);
                // The print system owns the destination and closes it.
                pdf.writeTo(new FileOutputStream(destination.getFileDescriptor()));
                writeCallback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            }
        } catch (IOException e) {
            writeCallback.onWriteFailed(e.toString());
        } finally {
            pdf.close();
            // Clearing page makes tiles that arrive after the end skip drawing.
            page = null;
        }
    }
}
