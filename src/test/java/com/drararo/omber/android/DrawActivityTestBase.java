/*
 * Shared helpers for the activity tests: they launch DrawActivity with an intent extra, fetch the
 * JavaScript bridge object the activity registered on its WebView, and pass made-up resource
 * requests to its WebViewClient. Files are placed in the app's external files folder (the gallery)
 * or in a share folder under the external cache, which contentUri turns into content URIs through
 * the FileProvider authority. Subclasses call start first; the other helpers read the activity it
 * sets.
 */
package com.drararo.omber.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.drararo.omber.R;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

/** Starts DrawActivity as Android does and plays the editor page's part: bridge calls and requests. */
@RunWith(RobolectricTestRunner.class)
public abstract class DrawActivityTestBase {

    static final String APP_ASSETS = "https://appassets.androidplatform.net";
    /**
     * contentUri works only when this matches the authority the app registers for its
     * FileProvider.
     */
    static final String PROVIDER = "com.drararo.omberexpress.fileprovider";

    ActivityController<DrawActivity> controller;
    DrawActivity activity;

    @Before
    public void forgetFileProviderRoots() {
        // FileProvider keeps each authority's roots in a static map, and every test has new folders.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    static File galleryDir() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
    }

    static File shareDir() {
        // mkdirs creates the folder on first use and does nothing when it already exists.
        File dir = new File(RuntimeEnvironment.getApplication().getExternalCacheDir(), "share");
        dir.mkdirs();
        return dir;
    }

    static File writeFile(File dir, String name, String text) throws IOException {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Starts the drawing screen with an extra, as Android does, and waits for the fonts. */
    DrawActivity start(String extra, Object value) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DrawActivity.class);
        // Only Uri and String values are handled; anything else fails the cast.
        if (value instanceof Uri) intent.putExtra(extra, (Uri) value);
        else intent.putExtra(extra, (String) value);
        // setup() takes the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(DrawActivity.class, intent).setup();
        activity = controller.get();
        // Font enumeration runs on a background thread and calls back on the main looper, so the
        // loop sleeps and idles the looper until the bridge has the fonts, giving up after 200 ×
        // 20 ms = 4 s and returning anyway.
        for (int i = 0; i < 200 && bridge().getFontsJson() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    DrawActivityBase.OmberJsBridge bridge() {
        // The activity registers its bridge under the name AndroidBridge; the cast fails if a
        // different object is registered under that name.
        return (DrawActivityBase.OmberJsBridge) shadowOf(webView()).getJavascriptInterface("AndroidBridge");
    }

    String lastJavascript() {
        return shadowOf(webView()).getLastEvaluatedJavascript();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page's request to url, answered by the activity's WebViewClient. */
    WebResourceResponse request(String url, Map<String, String> headers) {
        // A minimal GET request that is not for the main frame; only the URL and headers vary.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return headers; }
        };
        // Returns whatever the client answers, including null when it does not handle the URL.
        return shadowOf(webView()).getWebViewClient().shouldInterceptRequest(webView(), request);
    }

    static Uri contentUri(File file) {
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), PROVIDER, file);
    }

    static byte[] body(WebResourceResponse response) throws IOException {
        return FileManagement.readInputStream(response.getData());
    }
}
