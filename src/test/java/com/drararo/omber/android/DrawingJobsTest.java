/*
 * Exercises DrawActivity's bridge calls: opening drawings from file and content URIs, saving them
 * and their thumbnails, template and tutorial start modes, picking images, sharing, exporting, the
 * clipboard, stored settings, toasts, links and exit. Each test starts the activity through the
 * base class and then plays the page's side by calling bridge methods, answering started
 * activities with results and reading files back.
 */
package com.drararo.omber.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

public class DrawingJobsTest extends DrawActivityTestBase {

    @Test
    public void opensFileAndContentDrawingsAndClosesOnLoadFailure() throws Exception {
        // File and content URIs must give the same kind of result: the file's text and its name as
        // the display name.
        File drawing = writeFile(galleryDir(), "a.omber", "file drawing");
        start(DrawActivityBase.FILE_MESSAGE, Uri.fromFile(drawing));
        assertEquals("file drawing", bridge().load());
        assertEquals("a.omber", bridge().getDocumentDisplayName());

        File shared = writeFile(shareDir(), "b.omber", "content drawing");
        start(DrawActivityBase.FILE_MESSAGE, contentUri(shared));
        assertEquals("content drawing", bridge().load());
        assertEquals("b.omber", bridge().getDocumentDisplayName());

        // A failed load shows a toast and closes the activity.
        bridge().notifyLoadStatus(false);
        assertEquals("Encountered problem when loading the drawing", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savesFileDrawingThroughTemporaryFileAndItsThumbnail() throws Exception {
        File drawing = writeFile(galleryDir(), "a.omber", "old");
        start(DrawActivityBase.FILE_MESSAGE, Uri.fromFile(drawing));
        // Saving before the page reports a successful load is refused and leaves the file as it
        // was.
        assertFalse(bridge().save("before load"));
        assertEquals("old", readText(drawing));

        bridge().notifyLoadStatus(true);
        assertTrue(bridge().save("new text"));
        assertEquals("new text", readText(drawing));
        // Exactly one .omber file remains in the gallery, so no temporary copy is left behind.
        assertArrayEquals(new String[]{"a.omber"}, galleryDir().list((dir, name) -> name.endsWith(".omber")));

        // Arbitrary bytes; the thumbnail is stored verbatim under the drawing's name plus .png.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        assertTrue(bridge().saveThumbnailPng(Base64.encodeToString(png, Base64.DEFAULT)));
        assertArrayEquals(png, Files.readAllBytes(new File(galleryDir(), "a.omber.png").toPath()));
    }

    @Test
    public void rewritesContentDrawingTruncated() throws Exception {
        File shared = writeFile(shareDir(), "b.omber", "old content");
        start(DrawActivityBase.FILE_MESSAGE, contentUri(shared));
        bridge().notifyLoadStatus(true);
        // A long save followed by a short one checks truncation: without it the file would read
        // "short" followed by "h longer drawing text", the leftover tail of the 26-character first
        // save.
        assertTrue(bridge().save("a much longer drawing text"));
        assertTrue(bridge().save("short"));
        assertEquals("short", readText(shared));
    }

    @Test
    public void loadsTemplateAndTutorialRequest() throws Exception {
        start(DrawActivityBase.TEMPLATE_MESSAGE, "Omber.html");
        // The template text must equal the bundled asset under www/ with the given name.
        String asset = new String(FileManagement.readInputStream(activity.getAssets().open("www/Omber.html")), StandardCharsets.UTF_8);
        assertEquals(asset, bridge().loadTemplate());
        // A template start has no drawing to load and no tutorial request.
        assertNull(bridge().load());
        assertNull(bridge().checkForTutorialRequest());

        start(DrawActivityBase.TUTORIAL_MESSAGE, "basics");
        assertEquals("basics", bridge().checkForTutorialRequest());
        // A tutorial start carries no template.
        assertNull(bridge().loadTemplate());
    }

    @Test
    public void insertsPickedImage() throws Exception {
        start(DrawActivityBase.TEMPLATE_MESSAGE, "Omber.html");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 9, 8, 7};
        File picked = new File(shareDir(), "picked.png");
        Files.write(picked.toPath(), png);

        // The bridge starts a content picker for any image type; receiveResult plays the user's
        // choice back into the activity.
        bridge().openImageDialog();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(contentUri(picked)));

        // Name and MIME type come from the content URI, and the bytes round-trip through base64.
        assertEquals("picked.png", bridge().getOpenImageDialogFileName());
        assertEquals("image/png", bridge().getOpenImageDialogMimeType());
        assertArrayEquals(png, Base64.decode(bridge().getOpenImageDialogDataBase64(), Base64.DEFAULT));
        // Once the result arrives, the activity tells the page that the image is ready.
        assertEquals("window.invokeOpenImageDialogDoneCallback()", lastJavascript());
    }

    @Test
    public void sharesOneOrSeveralFilesFromShareFolder() throws Exception {
        start(DrawActivityBase.TEMPLATE_MESSAGE, "Omber.html");
        String content = Base64.encodeToString("png".getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        // A name that climbs out of the share folder is refused with null.
        assertNull(bridge().saveToTemporaryFileForSharing("../escape.png", content));
        String one = bridge().saveToTemporaryFileForSharing("one.png", content);
        String two = bridge().saveToTemporaryFileForSharing("two.png", content);
        // The returned path is canonical and lies inside the share folder.
        assertEquals(new File(shareDir(), "one.png").getCanonicalPath(), one);
        assertEquals("png", readText(new File(one)));

        bridge().shareFiles("Share", new String[]{one}, new String[]{"image/png"});
        // The started activity is a chooser, and the actual send intent is inside its
        // EXTRA_INTENT.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is the FileProvider content URI of the shared file, not its path.
        assertEquals(contentUri(new File(one)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        bridge().shareFiles("Share", new String[]{one, two}, new String[]{"image/png", "image/png"});
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // Two files switch the intent to ACTION_SEND_MULTIPLE with a list of streams.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, streams.size());
    }

    @Test
    public void exportsFileToCreatedDocument() throws Exception {
        start(DrawActivityBase.TEMPLATE_MESSAGE, "Omber.html");
        File source = writeFile(shareDir(), "export.svg", "<svg/>");
        // Export starts a create-document request titled with the source's file name.
        bridge().exportFile(source.getPath(), "image/svg+xml");
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.getAction());
        assertEquals("export.svg", request.intent.getStringExtra(Intent.EXTRA_TITLE));

        File target = writeFile(shareDir(), "target.svg", "previous longer content");
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(contentUri(target)));
        // The target held 23 characters before; reading exactly "<svg/>" shows it was truncated,
        // not overwritten in place.
        assertEquals("<svg/>", readText(target));
    }

    @Test
    public void copiesAndPastesThroughClipboard() throws Exception {
        start(DrawActivityBase.TEMPLATE_MESSAGE, "Omber.html");
        bridge().copyOmberDataToClipboard("application/x-omber", "{shapes}");
        // The clipboard data is returned only for the MIME type it was written with.
        assertEquals("{shapes}", bridge().getClipboardOmberData("application/x-omber"));
        assertNull(bridge().getClipboardOmberData("text/x-other"));

        String url = APP_ASSETS + "/omberbridge/getClipboard";
        // The same data reaches the page as the body of a getClipboard request whose mimeType
        // header names the type; a different type gets no response.
        assertEquals("{shapes}", new String(body(request(url, Collections.singletonMap("mimeType", "application/x-omber"))), StandardCharsets.UTF_8));
        assertNull(request(url, Collections.singletonMap("mimeType", "text/x-other")));
    }

    @Test
    public void keepsSettingsShowsToastOpensLinkAndExits() throws Exception {
        start(DrawActivityBase.TEMPLATE_MESSAGE, "Omber.html");
        bridge().setToAndroidPrefsStorage("zoom", "2");
        assertEquals("2", bridge().getFromAndroidPrefsStorage("zoom"));
        // Settings live in the SharedPreferences file named omber.
        assertEquals("2", activity.getSharedPreferences("omber", 0).getString("zoom", null));
        bridge().removeFromAndroidPrefsStorage("zoom");
        assertNull(bridge().getFromAndroidPrefsStorage("zoom"));

        bridge().showShortToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        bridge().openUrl("https://example.org/help");
        // Links are opened by another app through an ACTION_VIEW intent.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/help"), view.getData());

        bridge().exit();
        // exit finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
