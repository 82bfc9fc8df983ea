/*
 * Hosts the web-based drawing editor in a WebView and connects it to Android services. The page is
 * served from bundled assets under a virtual https host. Requests to `/omberbridge/` paths on that
 * same host are answered by native code: font files, clipboard contents, merge-drawing data, and
 * print tiles. The `OmberJsBridge` object gives the page direct calls for loading, saving,
 * pickers, sharing, preferences and printing. Results of asynchronous pickers are kept in activity
 * fields, and the page is then told through `evaluateJavascript` to fetch them with bridge
 * getters. Print state sits in `print`, guarded by `printLock`.
 */
package com.drararo.omber.android;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewFeature;

import com.drararo.omber.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Subclasses can supply a different bridge through `createAndroidJsBridge` and a different
 * FileProvider authority through `getFileProviderAuthority`.
 */
public class DrawActivityBase extends AppCompatActivity {

    /**
     * Name of the SharedPreferences file read and written by the three prefs bridge methods.
     */
    public static final String OMBER_PREFS_FILE_NAME = "omber";

    /**
     * Intent extra keys read in `onCreate`. `FILE_MESSAGE` carries a parcelable `Uri`; the
     * template and tutorial keys carry plain strings.
     */
    public static final String FILE_MESSAGE = "com.drararo.omber.FILE_INTENT_MESSAGE";
    public static final String TEMPLATE_MESSAGE = "com.drararo.omber.TEMPLATE_INTENT_MESSAGE";
    public static final String TUTORIAL_MESSAGE = "com.drararo.omber.TUTORIAL_INTENT_MESSAGE";

    /**
     * Bundle keys written in `onSaveInstanceState` and read back in both `onCreate` and
     * `onRestoreInstanceState`, so all three places must use the same keys.
     */
    static final public String STATE_BUNDLE_KEY_FILENAME = "com.drararo.omber.filename";
    static final public String STATE_BUNDLE_KEY_TEMPLATENAME = "com.drararo.omber.templatename";
    static final public String STATE_BUNDLE_KEY_TUTORIALNAME = "com.drararo.omber.tutorialname";
    static final public String STATE_BUNDLE_KEY_FILELOADED = "com.drararo.omber.fileloaded";

    static final public String STATE_BUNDLE_KEY_FILEEXPORTEDTOSAF = "com.drararo.omber.fileexportedtosave";

    /**
     * Document being edited. When it is null, `load` returns null and there is nothing to save to.
     */
    Uri fileUri;
    String templateName;
    String tutorialName;
    /**
     * Set only by `notifyLoadStatus`. `save` and `saveThumbnailPng` return false until it is true,
     * so the save triggered from `onPause` cannot write before the page has reported a successful
     * load.
     */
    boolean fileWasLoaded = false;

    /**
     * Current print session. It is touched from the UI thread, from the WebView request thread
     * (`printTile`/`endPrint`) and from print adapter callbacks, always under `printLock`.
     */
    PrintContext print;

    /**
     * Null until the FontEnumerator callback runs, and never null afterwards: a null result is
     * stored as an empty string.
     */
    String fontsJson = null;

    /**
     * Path of the local file being exported through the create-document picker. It is kept in
     * saved state so the copy in `onActivityResult` still knows its source after the activity is
     * recreated.
     */
    String fileNameExportedToSAF;
    static final int EXPORT_FILE_SAF_REQUEST_CODE = 6;

    /**
     * Monitor guarding `print`. `endPrint` waits on it and `printTile` notifies it.
     */
    final Object printLock = new Object();

    /**
     * Launcher for the merge dialog's "Outside file..." button. It is registered as a field
     * initializer because the activity-result API requires registration before the activity is
     * started.
     */
    ActivityResultLauncher<String> getContentMergeDrawing = registerForActivityResult(new ActivityResultContracts.GetContent(),
            new ActivityResultCallback<Uri>() {
                @Override
                public void onActivityResult(Uri uri) {
                    // nothing was picked
                    if (uri == null) return;
                    // On success, the whole picked file is buffered and the page is poked; the
                    // page then pulls the bytes through `/omberbridge/getMergeDrawingData`. If the
                    // read fails, the page is never notified.
                    final WebView webview = findViewById(R.id.webview);
                    try (InputStream in = getContentResolver().openInputStream(uri)) {
                        mergeDrawingDialogData = FileManagement.readInputStream(in);
                        webview.evaluateJavascript("window.invokeMergeDrawingDialogDoneCallback()", null);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });

    /**
     * Request code matched in `onActivityResult`. The three fields below are filled there and read
     * by the `getOpenImageDialog*` bridge getters.
     */
    static final int OPEN_IMAGE_DIALOG_REQUEST_CODE = 5;
    String openImageDialogFileName = null;
    String openImageDialogMimeType = null;
    byte[] openImageDialogData = null;

    /**
     * One-shot buffer for the merge feature. It is cleared when fetched through the bridge
     * request, when the dialog is cancelled, or when reading a gallery file fails.
     */
    byte[] mergeDrawingDialogData = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        setContentView(R.layout.activity_draw);
        // Insets are handled manually only on Android Q and later; on older versions the layout's
        // defaults apply.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            //step 1: hook status bar, making sure it takes all of our window's height
            ViewCompat.setOnApplyWindowInsetsListener(
                    findViewById(android.R.id.content),
                    (view, windowInsets) -> {
                        Insets insets = windowInsets.getInsets(
                                WindowInsetsCompat.Type.systemBars() |
                                        WindowInsetsCompat.Type.displayCutout());

                        //apply left/bottom/right: these margins make sure surrounding contents
                        // does not overlap navigation bar.
                        ViewGroup.MarginLayoutParams lp =
                                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                        // Left, bottom and right insets become margins on the content view so the
                        // editor stays clear of the navigation bar and any cutout.
                        lp.leftMargin = insets.left;
                        lp.bottomMargin = insets.bottom;
                        lp.rightMargin = insets.right;
                        view.setLayoutParams(lp);

                        //apply top: increase height to take the top inset
                        ViewGroup.LayoutParams params = findViewById(R.id.draw_status_bar_background).getLayoutParams();
                        // The top inset is not a margin. It becomes the height of the status-bar
                        // background view, which fills the strip behind the status bar.
                        params.height = insets.top;
                        findViewById(R.id.draw_status_bar_background).setLayoutParams(params);

                        // Returning CONSUMED stops child views from applying the same insets a
                        // second time.
                        return WindowInsetsCompat.CONSUMED;
                    });
        }
        Intent intent = getIntent();
        // Intent extras give the initial document, template and tutorial. Saved state below
        // overrides them when the activity is recreated.
        fileUri = intent.getParcelableExtra(FILE_MESSAGE);
        templateName = intent.getStringExtra(TEMPLATE_MESSAGE);
        tutorialName = intent.getStringExtra(TUTORIAL_MESSAGE);

        // `fileWasLoaded` and the export path are only ever restored from saved state; a fresh
        // launch starts with them false and null.
        if (savedInstanceState != null) {
            fileUri = savedInstanceState.getParcelable(STATE_BUNDLE_KEY_FILENAME);
            templateName = savedInstanceState.getString(STATE_BUNDLE_KEY_TEMPLATENAME);
            tutorialName = savedInstanceState.getString(STATE_BUNDLE_KEY_TUTORIALNAME);
            fileWasLoaded = savedInstanceState.getBoolean(STATE_BUNDLE_KEY_FILELOADED);
            fileNameExportedToSAF = savedInstanceState.getString(STATE_BUNDLE_KEY_FILEEXPORTEDTOSAF);
        }

        // Chrome remote debugging of the page is turned on only in debuggable builds.
        if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        WebView webview = findViewById(R.id.webview);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setDomStorageEnabled(true);
        // Dark rendering is configured only when both WebView features exist. Only the page's own
        // dark theme is used, chosen from the night-mode setting at creation time.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) && WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
            WebSettingsCompat.setForceDarkStrategy(webview.getSettings(), WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);
            if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) {
                WebSettingsCompat.setForceDark(webview.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            } else {
                WebSettingsCompat.setForceDark(webview.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
            }
        }
        // Maps `/android_asset/` on the virtual host to the APK's assets, so the page and its
        // resources load over https from a single origin.
        final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/android_asset/", new WebViewAssetLoader.AssetsPathHandler(this))
                .build();

        // The bridge is registered before `loadUrl`, so it is present when the page's scripts
        // first run.
        webview.addJavascriptInterface(createAndroidJsBridge(), "AndroidBridge");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Log.d("WebViewIntercept", request.getUrl().toString());
                // Only the virtual asset host is handled here. Returning null for any other host
                // lets WebView load it normally.
                if ("appassets.androidplatform.net".equals(request.getUrl().getHost())) {
                    String path = request.getUrl().getPath();
                    // A null path is treated as empty, which falls through to the asset loader
                    // below.
                    if (path == null) path = "";
                    //serve request from "omberbridge" as special stuff, not assets.
                    if (path.startsWith("/omberbridge/")) {
                        // The argument for loadFont travels in the URL fragment. For example,
                        // `/omberbridge/loadFont#/x/font.ttf` yields `param1 = "/x/font.ttf"`, and
                        // that file is streamed back. A missing file falls through to return null.
                        String param1 = request.getUrl().getFragment();
                        if (path.equals("/omberbridge/loadFont") && param1 != null) {
                            try {
                                return new WebResourceResponse("application/octet-stream", null, new FileInputStream(new File(param1)));
                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            }
                        } else if ("/omberbridge/getClipboard".equals(path)) {
                            // The page passes the wanted MIME type in a `mimeType` header. If the
                            // clip matches it, the first item is returned as UTF-8 text. Otherwise
                            // a PNG or JPEG clip is streamed from its content URI. Anything else
                            // yields null.
                            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            String mimeType = request.getRequestHeaders().get("mimeType");
                            if (!clipboardManager.hasPrimaryClip()) return null;
                            // `coerceToText` turns a URI or intent item into text, so the text
                            // branch also works for items that are not plain text.
                            if (clipboardManager.getPrimaryClipDescription().hasMimeType(mimeType)) {
                                if (clipboardManager.getPrimaryClip().getItemCount() < 1) return null;
                                String dataText =
                                        clipboardManager.getPrimaryClip().getItemAt(0).
                                                coerceToText(DrawActivityBase.this).toString();
                                return new WebResourceResponse(mimeType, "utf-8", new ByteArrayInputStream(dataText.getBytes(StandardCharsets.UTF_8)));
                            } else if (clipboardManager.getPrimaryClipDescription().hasMimeType("image/png")) {
                                if (clipboardManager.getPrimaryClip().getItemCount() < 1) return null;
                                // An image is served only when the item has a URI and the content
                                // resolver reports exactly the same type; a mismatch returns null.
                                // The opened stream is handed to WebView, which reads it.
                                Uri uri = clipboardManager.getPrimaryClip().getItemAt(0).getUri();
                                if (uri == null) return null;
                                if (!"image/png".equals(getContentResolver().getType(uri)))
                                    return null;
                                try {
                                    InputStream in = getContentResolver().openInputStream(uri);
                                    return new WebResourceResponse("image/png", null, in);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } else if (clipboardManager.getPrimaryClipDescription().hasMimeType("image/jpeg")) {
                                if (clipboardManager.getPrimaryClip().getItemCount() < 1) return null;
                                Uri uri = clipboardManager.getPrimaryClip().getItemAt(0).getUri();
                                if (uri == null) return null;
                                if (!"image/jpeg".equals(getContentResolver().getType(uri)))
                                    return null;
                                try {
                                    InputStream in = getContentResolver().openInputStream(uri);
                                    return new WebResourceResponse("image/jpeg", null, in);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if ("/omberbridge/getMergeDrawingData".equals(path)) {
                            // One-shot read: the stored bytes are returned and the field cleared.
                            // A second fetch gets an empty body, as does a fetch when nothing was
                            // picked.
                            byte[] mergeDrawingData = mergeDrawingDialogData != null ? mergeDrawingDialogData : new byte[0];
                            mergeDrawingDialogData = null;
                            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(mergeDrawingData));
                        } else if ("/omberbridge/printTile".equals(path)) {
                            // Each tile arrives as its own request, with base64 image data and
                            // grid position in headers. The tile is square, so `size` is passed as
                            // both width and height.
                            String base64data = request.getRequestHeaders().get("data");
                            int tileX = Integer.parseInt(request.getRequestHeaders().get("x"));
                            int tileY = Integer.parseInt(request.getRequestHeaders().get("y"));
                            int tileSize = Integer.parseInt(request.getRequestHeaders().get("size"));

                            synchronized (printLock) {
                                if (print != null) {
                                    print.printImageToPage(tileX, tileY, base64data, tileSize, tileSize);
                                    // Waking the waiter in `endPrint` after every tile lets it
                                    // re-check the drawn-tile count.
                                    printLock.notify();
                                }
                            }

                            // The empty body only acknowledges the tile; the page reads nothing
                            // from it.
                            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                        } else if ("/omberbridge/endPrint".equals(path)) {
                            // Tile requests may still be in flight when the page announces the
                            // end. This loop waits until `print.numTiles` reaches the announced
                            // count. For example, with `numTiles=4` and 3 tiles drawn it waits;
                            // the 4th `printTile` notifies, the loop exits, and `endPrintPage(4,
                            // isFail)` runs. `wait` releases `printLock` so `printTile` can enter.
                            boolean isFail = Boolean.parseBoolean(request.getRequestHeaders().get("isFail"));
                            int numTiles = Integer.parseInt(request.getRequestHeaders().get("numTiles"));
                            synchronized (printLock) {
                                while (print.numTiles < numTiles) {
                                    try {
                                        printLock.wait();
                                    } catch (InterruptedException ignored) {
                                    }
                                }
                                print.endPrintPage(numTiles, isFail);
                            }
                            return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream(new byte[0]));
                        }
                    } else {
                        // Every other path on the virtual host is a bundled asset.
                        return assetLoader.shouldInterceptRequest(request.getUrl());
                    }
                }

                return null;
            }
        });
        // Loading through the virtual https host, rather than a file URL, keeps the page, its
        // assets and the bridge paths on one origin.
        webview.loadUrl("https://appassets.androidplatform.net/android_asset/www/Omber.html");
        //make sure we don't conflict with swipe-out gestures
        webview.getViewTreeObserver().addOnGlobalLayoutListener(
                () -> {
                    int width = webview.getWidth();
                    int height = webview.getHeight();
                    double scale = webview.getScale();

                    ViewCompat.setSystemGestureExclusionRects(
                            webview,
                            Collections.singletonList(
                                    new Rect((int) (width - 50 * scale), (int) (height - 187 * scale),
                                            width, (int) (height - 125 * scale))
                            )
                    );
                }
        );
        // Page console output goes to logcat with source and line. Returning true marks the
        // message as handled.
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("OmberWebViewConsole", String.format("%s %s:%d",
                        consoleMessage.message(),
                        consoleMessage.sourceId(),
                        consoleMessage.lineNumber()));
                return true;
            }
        });

        // Fonts are enumerated in the background from the cache dir and the app's external `fonts`
        // folder. The callback stores the JSON and notifies the page only if it has defined
        // `invokeFontsEnumerated`; a page that loads later can still call `getFontsJson`.
        new FontEnumerator(new FontEnumerator.Callback() {
            @Override
            public void callback(String json) {
                if (json == null) json = "";
                fontsJson = json;
                webview.evaluateJavascript("if (window.invokeFontsEnumerated) window.invokeFontsEnumerated()", null);
            }
        }, getCacheDir(), new File(getExternalFilesDir(null), "fonts")).execute();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys mirror those read in `onCreate`; adding state means updating all three places.
        outState.putParcelable(STATE_BUNDLE_KEY_FILENAME, fileUri);
        outState.putString(STATE_BUNDLE_KEY_TEMPLATENAME, templateName);
        outState.putString(STATE_BUNDLE_KEY_TUTORIALNAME, tutorialName);
        outState.putBoolean(STATE_BUNDLE_KEY_FILELOADED, fileWasLoaded);

        outState.putString(STATE_BUNDLE_KEY_FILEEXPORTEDTOSAF, fileNameExportedToSAF);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the same values `onCreate` already read. It runs after `onStart`, so the fields
        // end up identical.
        fileUri = savedInstanceState.getParcelable(STATE_BUNDLE_KEY_FILENAME);
        templateName = savedInstanceState.getString(STATE_BUNDLE_KEY_TEMPLATENAME);
        tutorialName = savedInstanceState.getString(STATE_BUNDLE_KEY_TUTORIALNAME);
        fileWasLoaded = savedInstanceState.getBoolean(STATE_BUNDLE_KEY_FILELOADED);

        fileNameExportedToSAF = savedInstanceState.getString(STATE_BUNDLE_KEY_FILEEXPORTEDTOSAF);
    }

    @Override
    protected void onPause() {
        super.onPause();
        WebView webview = findViewById(R.id.webview);
        // Leaving the screen asks the page to save. The page calls back into
        // `save`/`saveThumbnailPng`, which do nothing until a load has succeeded.
        webview.evaluateJavascript("window.invokeSaveDrawingAndThumbnail()", null);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick is handled. The MIME type comes from the resolver and the display
        // name from the first query row. If that column lookup throws, the method returns before
        // reading the file, so the page is not notified.
        if (requestCode == OPEN_IMAGE_DIALOG_REQUEST_CODE && resultCode == RESULT_OK) {
            final WebView webview = findViewById(R.id.webview);
            if (data != null) {
                Uri uri = data.getData();

                openImageDialogMimeType = getContentResolver().getType(uri);

                try (Cursor returnCursor =
                             getContentResolver().query(uri, null, null, null, null, null)) {
                    if (returnCursor != null) {
                        if (returnCursor.moveToFirst()) {
                            int nameIndex = returnCursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                            openImageDialogFileName = returnCursor.getString(nameIndex);
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return;
                }

                // Once the bytes are buffered, the page is told to fetch the name, type and data
                // through the `getOpenImageDialog*` getters.
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    openImageDialogData = FileManagement.readInputStream(in);
                    webview.evaluateJavascript("window.invokeOpenImageDialogDoneCallback()", null);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == EXPORT_FILE_SAF_REQUEST_CODE && resultCode == RESULT_OK) {
            // Copies the previously written local file at `fileNameExportedToSAF` into the
            // document the user just created.
            if (data != null) {
                Uri uri = data.getData();
                try {
                    FileManagement.copyOutFile(this, new File(fileNameExportedToSAF), uri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * WebView invokes these methods on its own background thread. Methods that touch UI or start
     * activities therefore post to the UI thread with `runOnUiThread`.
     */
    class OmberJsBridge {
        @JavascriptInterface
        public void exit() {
            DrawActivityBase.this.finish();
        }

        @JavascriptInterface
        public String getDocumentDisplayName() {
            // Display name of the current document, computed from `fileUri` by FileManagement.
            return FileManagement.getDocumentDisplayName(DrawActivityBase.this, fileUri);
        }

        @JavascriptInterface
        public String load() {
            // Returns null when there is no URI, the file is not found, reading fails, or the
            // content is empty. An empty file therefore looks the same as no file.
            if (fileUri == null) return null;
            try {
                String result = new String(FileManagement.readUri(DrawActivityBase.this, fileUri), StandardCharsets.UTF_8);
                if (!result.isEmpty()) return result;
            } catch (FileNotFoundException ignored) {
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @JavascriptInterface
        public void notifyLoadStatus(boolean success) {
            // A failed load shows a message and closes the screen. A successful one enables `save`
            // and `saveThumbnailPng`.
            fileWasLoaded = success;
            if (!success) {
                Toast.makeText(DrawActivityBase.this, "Encountered problem when loading the drawing", Toast.LENGTH_LONG).show();
                finish();
            }
        }

        @JavascriptInterface
        public String loadTemplate() {
            // Reads the whole template from `assets/www/<templateName>` as UTF-8. It returns null
            // when no template was requested or the read fails.
            if (templateName == null) return null;
            String result = null;
            try (InputStream in = getAssets().open("www/" + templateName)) {
                result = new String(FileManagement.readInputStream(in), StandardCharsets.UTF_8);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }

        @JavascriptInterface
        public String checkForTutorialRequest() {
            // Returned unchanged; null when the launch intent requested no tutorial.
            return tutorialName;
        }

        @JavascriptInterface
        public boolean save(String text) {
            // Refuses to write until the page has confirmed the drawing loaded.
            if (!fileWasLoaded) return false;
            return FileManagement.saveOmberDrawingSafe(DrawActivityBase.this, fileUri, text);
        }

        @JavascriptInterface
        public boolean saveThumbnailPng(String base64) {
            if (!fileWasLoaded) return false;
            return FileManagement.saveOmberThumbnail(fileUri, base64);
        }

        @JavascriptInterface
        public String openImageDialog() {
            // Clears the previous result before launching the picker so the getters do not return
            // an earlier image. The null return is immediate; the real result arrives later
            // through `invokeOpenImageDialogDoneCallback`.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    openImageDialogFileName = null;
                    openImageDialogData = null;
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    startActivityForResult(i, OPEN_IMAGE_DIALOG_REQUEST_CODE);
                }
            });
            return null;
        }

        @JavascriptInterface
        public String getOpenImageDialogFileName() {
            return openImageDialogFileName;
        }

        @JavascriptInterface
        public String getOpenImageDialogMimeType() {
            return openImageDialogMimeType;
        }

        @JavascriptInterface
        public String getOpenImageDialogDataBase64() {
            if (openImageDialogData == null) return null;
            // NO_WRAP keeps the base64 on a single line with no embedded newlines.
            return Base64.encodeToString(openImageDialogData, Base64.NO_WRAP);
        }

        @JavascriptInterface
        public String saveToTemporaryFileForSharing(String name, String base64Content) {
            // Writes decoded content into a `share` folder under the external cache. If the
            // canonical path is not inside that folder, null is returned: `pic.png` passes, while
            // a name like `../x` resolves outside it. An existing share folder is reused.
            File cacheDir = getExternalCacheDir();
            File shareDir = new File(cacheDir, "share");
            shareDir.mkdir();
            try {
                File file = new File(shareDir, name);
                if (!file.getCanonicalPath().startsWith(shareDir.getCanonicalPath() + File.separator))
                    return null;
                // Passing `false` truncates any existing file of that name rather than appending.
                try (OutputStream out = new FileOutputStream(file, false)) {
                    out.write(Base64.decode(base64Content, Base64.DEFAULT));
                }
                // The returned canonical path is what the page later passes to `exportFile` or
                // `shareFiles`.
                return file.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @JavascriptInterface
        public void exportFile(String path, String mime) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    File file = new File(path);
                    FileProvider.getUriForFile(
                            DrawActivityBase.this,
                            getFileProviderAuthority(),
                            file);
                    // Opens the system create-document picker, suggesting the file's own name. The
                    // path is stored before launching so `onActivityResult` can copy it once the
                    // user picks a destination.
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType(mime);
                    intent.putExtra(Intent.EXTRA_TITLE, file.getName());
                    fileNameExportedToSAF = path;
                    startActivityForResult(intent, EXPORT_FILE_SAF_REQUEST_CODE);
                }
            });
        }

        @JavascriptInterface
        public void shareFiles(String title, String[] files, String[] mimes) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each local path becomes a content URI through FileProvider. Receivers can
                    // read it only because of the read-permission flag set below.
                    ArrayList<Uri> uris = new ArrayList<>();
                    for (String path : files) {
                        uris.add(FileProvider.getUriForFile(
                                DrawActivityBase.this,
                                getFileProviderAuthority(),
                                new File(path)));
                    }

                    Intent shareIntent = new Intent();
                    if (files.length == 1) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
                        shareIntent.setType(mimes[0]);
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                        shareIntent.setType("image/*");
                        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    // Show the chooser UI
                    Intent chooser = Intent.createChooser(shareIntent, "Share to...");
                    startActivity(chooser);
                }
            });
        }

        @JavascriptInterface
        public void copyOmberDataToClipboard(String description, String data) {
            // The description string becomes the clip's MIME type. That is what the getClipboard
            // request and `getClipboardOmberData` later match with `hasMimeType`.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = new ClipData(
                    new ClipDescription("Omber", new String[]{description}),
                    new ClipData.Item(data));
            clipboard.setPrimaryClip(clip);
        }

        @JavascriptInterface
        @Deprecated
        public String getClipboardOmberData(String mime) {
            // Same text lookup as the `/omberbridge/getClipboard` request, but returned directly
            // as a string. It returns null when there is no clip, the type differs, or the clip
            // has no items.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            if (!clipboard.hasPrimaryClip()) return null;
            if (!clipboard.getPrimaryClipDescription().hasMimeType(mime)) return null;
            if (clipboard.getPrimaryClip().getItemCount() < 1) return null;
            return clipboard.getPrimaryClip().getItemAt(0).coerceToText(DrawActivityBase.this).toString();
        }

        @JavascriptInterface
        public void showMergeDrawingDialog() {
            // The gallery list is read on the bridge thread before switching to the UI thread. The
            // same array backs both the adapter and the click handler, so positions line up.
            final File[] omberFiles = FileManagement.getOmberGalleryFileList(DrawActivityBase.this);
            runOnUiThread(() -> {
                AlertDialog dialog = new AlertDialog.Builder(DrawActivityBase.this).
                        setTitle("Choose drawing to merge").
                        setView(R.layout.merge_drawing_file_list).
                        setNeutralButton("Outside file...", (dialogInterface, i) -> {
                            // Picks any file type; the result is handled by
                            // `getContentMergeDrawing`.
                            getContentMergeDrawing.launch("*/*");
                        }).
                        setNegativeButton("Cancel", (dialogInterface, id) -> mergeDrawingDialogData = null).
                        create();
                dialog.show();
                // The custom layout is inflated only once the dialog is shown, so the list is
                // looked up after `show()`.
                final RecyclerView listWidget = dialog.findViewById(R.id.rvMergeDrawingList);
                listWidget.setLayoutManager(new LinearLayoutManager(DrawActivityBase.this));
                listWidget.setAdapter(new RecyclerView.Adapter() {
                    @NonNull
                    @Override
                    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                        View view = LayoutInflater.from(parent.getContext()).inflate(
                                R.layout.merge_drawing_file_list_item, parent, false);
                        view.setOnClickListener(view1 -> {
                            // The clicked row's layout position indexes `omberFiles`. The dialog
                            // closes before reading. A read failure clears the buffer and does not
                            // notify the page.
                            int pos = listWidget.getChildLayoutPosition(view1);
                            File file = omberFiles[pos];
                            dialog.dismiss();
                            try {
                                mergeDrawingDialogData = FileManagement.readFile(file);
                                final WebView webview = findViewById(R.id.webview);
                                webview.evaluateJavascript("window.invokeMergeDrawingDialogDoneCallback()", null);
                            } catch (IOException e) {
                                mergeDrawingDialogData = null;
                            }
                        });

                        return new RecyclerView.ViewHolder(view) {
                        };
                    }

                    @Override
                    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                        TextView nameView = holder.itemView.findViewById(R.id.merge_drawing_file_list_item_text);
                        String name = omberFiles[position].getName();
                        // Strips the six-character `.omber` suffix for display: "sketch.omber"
                        // shows as "sketch".
                        nameView.setText(name.endsWith(".omber") ? name.substring(0, name.length() - 6) : name);
                        ImageView imageView = holder.itemView.findViewById(R.id.merge_drawing_file_list_item_image);

                        Bitmap img = null;
                        // Uses the drawing's thumbnail if one exists and decodes. Otherwise it
                        // falls back to the bundled placeholder; if both fail, the image view is
                        // left as it was.
                        File fileImgFile = FileManagement.getThumbnailFileForOmberGalleryFile(DrawActivityBase.this, name);
                        if (fileImgFile != null) {
                            try (InputStream in = new FileInputStream(fileImgFile)) {
                                img = BitmapFactory.decodeStream(in);
                            } catch (IOException e) {

                            }
                        }
                        if (img == null) {
                            try (InputStream in = getAssets().open("www/galleryimgs/nothumbnail.png")) {
                                img = BitmapFactory.decodeStream(in);
                            } catch (IOException e) {
                            }
                        }
                        if (img != null) {
                            imageView.setImageBitmap(img);
                        }
                    }

                    @Override
                    public int getItemCount() {
                        return omberFiles.length;
                    }
                });
            });
        }

        @JavascriptInterface
        public String getFontsJson() {
            return fontsJson;
        }

        @JavascriptInterface
        public String getFromAndroidPrefsStorage(String key) {
            // Values are plain strings kept in the shared prefs file. A missing key yields null.
            SharedPreferences sp = getSharedPreferences(OMBER_PREFS_FILE_NAME, MODE_PRIVATE);
            return sp.getString(key, null);
        }

        @JavascriptInterface
        public void setToAndroidPrefsStorage(String key, String value) {
            SharedPreferences sp = getSharedPreferences(OMBER_PREFS_FILE_NAME, MODE_PRIVATE);
            // `apply()` writes asynchronously; a read right after still sees the new value in
            // memory.
            sp.edit().putString(key, value).apply();
        }

        @JavascriptInterface
        public void removeFromAndroidPrefsStorage(String key) {
            SharedPreferences sp = getSharedPreferences(OMBER_PREFS_FILE_NAME, MODE_PRIVATE);
            sp.edit().remove(key).apply();
        }

        @JavascriptInterface
        public void showShortToast(String msg) {
            // Toasts are shown on the UI thread because bridge calls arrive on a background
            // thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DrawActivityBase.this, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }

        @JavascriptInterface
        public void openUrl(String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }

        @JavascriptInterface
        public void startPrint() {
            // The options dialog runs first. When the user confirms, a PrintContext is created and
            // a print job started under `printLock`. The adapter forwards layout and write
            // callbacks under the same lock, so they never interleave with tiles arriving through
            // `printTile`.
            PrintOptionsDialogFragment dialog = new PrintOptionsDialogFragment();
            dialog.setOnPrintCallback(new Runnable() {
                @Override
                public void run() {
                    synchronized (printLock) {
                        print = PrintContext.startPrint(dialog.isSelectedOnly(), dialog.isCenter(),
                                dialog.isFit(), dialog.getExtraMargins());
                        print.createJob(DrawActivityBase.this, new PrintDocumentAdapter() {
                            @Override
                            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
                                synchronized (printLock) {
                                    print.onLayout(DrawActivityBase.this, oldAttributes, newAttributes, cancellationSignal, callback, extras);
                                }
                            }

                            @Override
                            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
                                synchronized (printLock) {
                                    print.onWrite(DrawActivityBase.this, pages, destination, cancellationSignal, callback);
                                }
                            }
                        });
                    }
                }
            });
            dialog.show(getSupportFragmentManager(), "PrintOptions");
        }

        @JavascriptInterface
        public boolean isPrintCancelled() {
            boolean result = false;
            synchronized (printLock) {
                // Reports false when no print session exists.
                if (print != null) result = print.isCanceled;
            }
            return result;
        }

        @JavascriptInterface
        public String getPrintSettingsJson() {
            synchronized (printLock) {
                return print.getPrintSettingsJson();
            }
        }

        @JavascriptInterface
        public String getProductsJson() {
            // Store-related calls have no behaviour here: the getters return null and the actions
            // do nothing.
            return null;
        }

        @JavascriptInterface
        public String getPurchasesJson() {
            return null;
        }

        @JavascriptInterface
        public void initiateSubscribe(String productId) {

        }

        @JavascriptInterface
        public void requestStoreReload() {

        }
    }

    /**
     * Authority used by `exportFile` and `shareFiles` when building content URIs; subclasses may
     * override it.
     */
    String getFileProviderAuthority() {
        return "com.drararo.omber.fileprovider";
    }

    /**
     * Override point: the returned object is registered under the name `AndroidBridge` in
     * `onCreate`.
     */
    protected OmberJsBridge createAndroidJsBridge() {
        return new OmberJsBridge();
    }
}
