/*
 * Checks font enumeration both through the running activity and by running FontEnumerator
 * directly. The fonts are two TrueType files copied from the host's font folder into a fonts
 * folder under the gallery, so these tests need those files on the machine running them.
 */
package com.drararo.omber.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

public class FontsTest extends DrawActivityTestBase {

    /**
     * Host folder the font files are copied from; if a file is missing, Files.copy throws and the
     * test fails.
     */
    static final Path DEJAVU = Paths.get("/usr/share/fonts/truetype/dejavu");

    static File fontsDir() throws Exception {
        File dir = new File(galleryDir(), "fonts");
        dir.mkdirs();
        // Files.copy refuses an existing target, so this is called only once per test.
        Files.copy(DEJAVU.resolve("DejaVuSans.ttf"), dir.toPath().resolve("DejaVuSans.ttf"));
        Files.copy(DEJAVU.resolve("DejaVuSerif-Bold.ttf"), dir.toPath().resolve("DejaVuSerif-Bold.ttf"));
        return dir;
    }

    static void assertFont(JSONObject font, File file, String family, String style) throws Exception {
        assertEquals(file.getPath(), font.getString("path"));
        assertEquals(family, font.getString("family"));
        assertEquals(style, font.getString("style"));
    }

    String enumerate(File fontsDir) throws Exception {
        AtomicReference<String> json = new AtomicReference<>();
        // get() waits for the background pass; idle then runs onPostExecute on the main looper,
        // which fills json.
        new FontEnumerator(json::set, RuntimeEnvironment.getApplication().getCacheDir(), fontsDir).execute().get();
        idle();
        return json.get();
    }

    @Test
    public void listsUserFontsTellsPageAndServesFontBytes() throws Exception {
        File dir = fontsDir();
        start(DrawActivityBase.TEMPLATE_MESSAGE, "Omber.html");
        // After the activity's font pass, the page is notified only if it defines the handler.
        assertEquals("if (window.invokeFontsEnumerated) window.invokeFontsEnumerated()", lastJavascript());

        JSONArray fonts = new JSONArray(bridge().getFontsJson());
        // Two entries hold only when the system fonts folder lists no fonts; sorting puts the sans
        // file before the serif one.
        assertEquals(2, fonts.length());
        File sans = new File(dir, "DejaVuSans.ttf");
        assertFont(fonts.getJSONObject(0), sans, "DejaVu Sans", "Book");
        assertFont(fonts.getJSONObject(1), new File(dir, "DejaVuSerif-Bold.ttf"), "DejaVu Serif", "Bold");

        // The page fetches a font by putting its path after # in the loadFont URL and gets the
        // file's bytes back.
        byte[] served = body(request(APP_ASSETS + "/omberbridge/loadFont#" + sans.getPath(), Collections.emptyMap()));
        assertArrayEquals(Files.readAllBytes(sans.toPath()), served);
    }

    @Test
    public void unchangedFontComesFromCacheAndChangedOneIsReadAgain() throws Exception {
        File dir = fontsDir();
        String first = enumerate(dir);

        // same size and time, but unreadable: only the cache can still name it
        File sans = new File(dir, "DejaVuSans.ttf");
        long modified = sans.lastModified();
        // Zeros of the same length with the old time restored: the cached record still matches, so
        // the output is unchanged although the file can no longer be parsed.
        Files.write(sans.toPath(), new byte[(int) sans.length()]);
        sans.setLastModified(modified);
        assertEquals(first, enumerate(dir));

        // A different time forces a re-read; the zero-filled file yields no names, so it drops out
        // and only the serif font remains.
        sans.setLastModified(modified - 10_000);
        JSONArray fonts = new JSONArray(enumerate(dir));
        assertEquals(1, fonts.length());
        assertEquals("DejaVu Serif", fonts.getJSONObject(0).getString("family"));
    }
}
