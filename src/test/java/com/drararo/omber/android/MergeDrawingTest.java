/*
 * Tests the merge-drawing dialog, which lists gallery drawings or picks an outside file and hands
 * the chosen drawing's text to the page once. The page's side is played by requesting
 * getMergeDrawingData through the WebViewClient and by reading the last evaluated JavaScript.
 */
package com.drararo.omber.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.drararo.omber.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class MergeDrawingTest extends DrawActivityTestBase {

    String mergeData() throws IOException {
        return new String(body(request(APP_ASSETS + "/omberbridge/getMergeDrawingData", Collections.emptyMap())), StandardCharsets.UTF_8);
    }

    AlertDialog showDialog() {
        bridge().showMergeDrawingDialog();
        idle();
        // The looper is idled so the dialog has been shown before it is fetched.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void listsGalleryNewestFirstAndHandsPickedDrawingOverOnce() throws Exception {
        File older = writeFile(galleryDir(), "older.omber", "older drawing");
        // 1,000,000 ms after the epoch puts older well before newer, which keeps the time it was
        // written.
        older.setLastModified(1_000_000L);
        writeFile(galleryDir(), "newer.omber", "newer drawing");
        // A .png beside a drawing is its thumbnail, not another list entry.
        writeFile(galleryDir(), "newer.omber.png", "not a real image");
        start(DrawActivityBase.TEMPLATE_MESSAGE, "Omber.html");

        AlertDialog dialog = showDialog();
        RecyclerView list = dialog.findViewById(R.id.rvMergeDrawingList);
        // The RecyclerView creates its child views only after it is measured and laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        // Entries show the name without .omber, newest first.
        assertEquals("newer", ((TextView) list.getChildAt(0).findViewById(R.id.merge_drawing_file_list_item_text)).getText().toString());
        assertEquals("older", ((TextView) list.getChildAt(1).findViewById(R.id.merge_drawing_file_list_item_text)).getText().toString());
        // the older one has no thumbnail and shows the placeholder
        assertNotNull(((ImageView) list.getChildAt(1).findViewById(R.id.merge_drawing_file_list_item_image)).getDrawable());

        // Clicking an entry hands the drawing over and tells the page that the data is ready.
        list.getChildAt(1).performClick();
        assertEquals("window.invokeMergeDrawingDialogDoneCallback()", lastJavascript());
        assertEquals("older drawing", mergeData());
        // The data is handed over only once; a second request gets an empty body.
        assertEquals("", mergeData());
    }

    @Test
    public void readsOutsideFileAndCancelLeavesNothing() throws Exception {
        File outside = writeFile(shareDir(), "outside.omber", "outside drawing");
        start(DrawActivityBase.TEMPLATE_MESSAGE, "Omber.html");

        // The neutral button opens a content picker for a drawing outside the gallery.
        showDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contentUri(outside)));
        assertEquals("window.invokeMergeDrawingDialogDoneCallback()", lastJavascript());
        // The picked text is held on the activity until the page asks for it.
        assertEquals("outside drawing", new String(activity.mergeDrawingDialogData, StandardCharsets.UTF_8));

        // Cancelling the dialog discards the held data, so the page's next request is empty.
        showDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("", mergeData());
    }
}
