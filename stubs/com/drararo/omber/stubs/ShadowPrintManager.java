package com.drararo.omber.stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for Android's print system, which Robolectric lacks (a Robolectric shadow, on the test
 * class path only). print() drives the adapter as the print dialog does: onStart, onLayout for an
 * A4 page, then onWrite into a file. The outcome of the write is kept for the caller:
 * "finished", "failed: message" or "cancelled", once the adapter reports it.
 */
@Implements(PrintManager.class)
public class ShadowPrintManager {

    public static File output;
    public static CancellationSignal writeSignal;
    public static String outcome;

    /**
     * The stub runs start, layout and write synchronously inside print(), with no dialog, ignoring
     * printJobName and attributes in favour of a fixed A4 page; the real PrintManager hands the
     * adapter to the print spooler, which calls it later.
     */
    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        PrintAttributes a4 = new PrintAttributes.Builder()
                .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                .setResolution(new PrintAttributes.Resolution("default", "300 dpi", 300, 300))
                .setMinMargins(new PrintAttributes.Margins(500, 500, 500, 500))
                .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                .build();
        adapter.onStart();
        adapter.onLayout(null, a4, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override
            public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
                write(adapter);
            }

            @Override
            public void onLayoutFailed(CharSequence error) {
                outcome = "failed: " + error;
            }

            @Override
            public void onLayoutCancelled() {
                outcome = "cancelled";
            }
        }, new Bundle());
        // The stub always returns null here, whereas the real method returns a PrintJob when
        // printing is available.
        return null;
    }

    private static void write(PrintDocumentAdapter adapter) {
        try {
            output = File.createTempFile("print", ".pdf");
            ParcelFileDescriptor destination = ParcelFileDescriptor.open(output,
                    ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
            writeSignal = new CancellationSignal();
            adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, destination, writeSignal,
                    new PrintDocumentAdapter.WriteResultCallback() {
                        @Override
                        public void onWriteFinished(PageRange[] pages) {
                            end("finished");
                        }

                        @Override
                        public void onWriteFailed(CharSequence error) {
                            end("failed: " + error);
                        }

                        @Override
                        public void onWriteCancelled() {
                            end("cancelled");
                        }

                        private void end(String result) {
                            outcome = result;
                            try {
                                destination.close();
                            } catch (IOException ignored) {
                            }
                            adapter.onFinish();
                        }
                    });
        } catch (IOException e) {
            outcome = "failed: " + e;
        }
    }

    @Resetter
    public static void reset() {
        output = null;
        writeSignal = null;
        outcome = null;
    }
}
