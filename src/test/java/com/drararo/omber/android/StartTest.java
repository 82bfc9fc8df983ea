/*
 * Opens the drawing screen on a gallery file, then follows it through loading, recreation and
 * pause. The WebView loads the bundled Omber.html through the app's asset URL, and the page's load
 * call returns the file's text. After recreate, the bridge still saves into the same file, and
 * pausing asks the page to save the drawing and its thumbnail.
 */
package com.drararo.omber.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceResponse;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class StartTest extends DrawActivityTestBase {

    @Test
    public void opensDrawingScreenAndKeepsStateAcrossRecreation() throws Exception {
        File drawing = writeFile(galleryDir(), "start.omber", "start drawing");
        start(DrawActivityBase.FILE_MESSAGE, Uri.fromFile(drawing));

        String page = APP_ASSETS + "/android_asset/www/Omber.html";
        assertEquals(page, org.robolectric.Shadows.shadowOf(webView()).getLastLoadedUrl());
        WebResourceResponse response = request(page, Collections.emptyMap());
        assertEquals("text/html", response.getMimeType());
        assertTrue(new String(body(response), StandardCharsets.UTF_8).contains("AndroidBridge.load()"));

        assertEquals("start drawing", bridge().load());
        bridge().notifyLoadStatus(true);

        controller.recreate();
        // recreate builds a new activity, so the field is refreshed before bridge() is used again.
        activity = controller.get();
        assertNotNull(bridge());
        // the file and its loaded state survive: saving is still allowed and reaches the file
        assertTrue(bridge().save("saved after recreation"));
        assertEquals("saved after recreation", readText(drawing));

        controller.pause();
        assertEquals("window.invokeSaveDrawingAndThumbnail()", lastJavascript());
    }
}
