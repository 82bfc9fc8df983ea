/*
 * Runs the print flow under Robolectric with the test playing the page: bridge calls and requests
 * to the omberbridge URL stand where the page's script would be, and ShadowPrintManager plays the
 * system print service, keeping the outcome and output file in static fields. printWithOptions
 * accepts the print dialog, after which the app asks the page to render. Tiles then arrive as
 * base64 PNGs through printTile, and endPrint closes the job. Each check reads the static fields
 * left by the print started just before it.
 */
package com.drararo.omber.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.drararo.omber.R;
import com.drararo.omber.stubs.ShadowPrintManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

public class PrintTest extends DrawActivityTestBase {

    /** The page's part: asks to print, ticks "fit", sets the margins and presses Print. */
    void printWithOptions() throws Exception {
        start(DrawActivityBase.TEMPLATE_MESSAGE, "Omber.html");
        bridge().startPrint();
        idle();
        // The options dialog is found as the latest dialog Robolectric recorded, so it must be the
        // one startPrint opened once the looper went idle.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.fit)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.extraMargins)).setText("12");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("window.invokePrintRender()", lastJavascript());
    }

    /**
     * Headers come as alternating name and value, so an odd count throws
     * ArrayIndexOutOfBoundsException on the last name, and a repeated name keeps its last value.
     */
    void post(String path, String... headers) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < headers.length; i += 2) map.put(headers[i], headers[i + 1]);
        request(APP_ASSETS + "/omberbridge/" + path, map);
    }

    void postTile(int x, int y) throws Exception {
        // The tile is a PNG from the app's own assets, encoded with NO_WRAP so the base64 value
        // has no line breaks; size 100 is the edge the stub's PDF text later reports for each
        // tile.
        byte[] png = FileManagement.readInputStream(activity.getAssets().open("www/galleryimgs/nothumbnail.png"));
        post("printTile", "data", Base64.encodeToString(png, Base64.NO_WRAP), "x", "" + x, "y", "" + y, "size", "100");
    }

    @Test
    public void printsPostedTilesWherePlaced() throws Exception {
        printWithOptions();
        JSONObject settings = new JSONObject(bridge().getPrintSettingsJson());
        assertTrue(settings.getBoolean("fit"));
        assertFalse(settings.getBoolean("center"));
        assertEquals(12, settings.getDouble("extraMargins"), 0);
        // 595 by 841 match the stub's ISO A4 page of 8270 by 11690 mils at 72 points per inch, cut
        // to whole points, and printableLeft 36 matches its 500-mil minimum margin, which is 0.5
        // inch times 72.
        assertEquals(595, settings.getInt("pageWidth"));
        assertEquals(841, settings.getInt("pageHeight"));
        assertEquals(36, settings.getInt("printableLeft"));
        assertFalse(bridge().isPrintCancelled());

        postTile(0, 0);
        postTile(100, 50);
        // Nothing is reported before endPrint, so the write to the print service stays open while
        // tiles arrive.
        assertNull(ShadowPrintManager.outcome);
        post("endPrint", "numTiles", "2", "isFail", "false");
        assertEquals("finished", ShadowPrintManager.outcome);
        String pdf = readText(ShadowPrintManager.output);
        // The stub's output is Robolectric's canvas description, so placement is checked as each
        // drawn bitmap's position and its 100 by 100 size.
        assertTrue(pdf, pdf.contains("at (0,0) with height=100 and width=100"));
        assertTrue(pdf, pdf.contains("at (100,50) with height=100 and width=100"));
    }

    @Test
    public void reportsFailedAndCancelledPrints() throws Exception {
        printWithOptions();
        postTile(0, 0);
        post("endPrint", "numTiles", "1", "isFail", "true");
        assertTrue(ShadowPrintManager.outcome, ShadowPrintManager.outcome.startsWith("failed"));
        // A failed print leaves the output file empty.
        assertEquals("", readText(ShadowPrintManager.output));

        // A second print replaces the stub's output file, write signal and outcome with new ones.
        printWithOptions();
        // Cancelling the signal the stub passed to onWrite shows in the bridge at once, and
        // endPrint then reports cancelled even though isFail is false.
        ShadowPrintManager.writeSignal.cancel();
        assertTrue(bridge().isPrintCancelled());
        post("endPrint", "numTiles", "0", "isFail", "false");
        assertEquals("cancelled", ShadowPrintManager.outcome);
        assertEquals("", readText(ShadowPrintManager.output));
    }
}
