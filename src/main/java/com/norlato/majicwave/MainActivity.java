/*
 * Hosts a single-page app in a full-screen WebView that serves bundled assets from a virtual https
 * origin and links a few page requests to Android. A shared WebViewClient answers asset requests
 * from the APK's assets, lets selected remote API calls through to the network, and returns an
 * empty 404 for everything else. The page's file input opens the system document picker, and
 * JavaScript prompts with fixed tags start a save dialog or a print job. Document results return
 * through onActivityResult, which matches them by request code to the pending chooser callback or
 * to the export text held in a field and kept across recreation.
 */
package com.norlato.majicwave;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.webkit.JsPromptResult;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    private static final String HOST = "appassets.androidplatform.net";
    private static final String HOME = "https://" + HOST + "/index.html";
    /**
     * Request codes that onActivityResult uses to route a returned document either to the
     * file-chooser callback or to the pending export write.
     */
    private static final int IMPORT = 1;
    private static final int EXPORT = 2;
    private WebView app;
    /**
     * Callback from the page's file input that is still waiting for an answer, or null when none
     * is pending; it is answered and cleared before a new one is stored or when a result arrives.
     */
    private ValueCallback<Uri[]> picker;
    /**
     * Text to write once the user picks a save location; it is saved in the instance state so a
     * recreated activity can still finish the write.
     */
    private String exportData;
    private WebView printPage;

    @SuppressWarnings("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        app = new WebView(this);
        app.getSettings().setJavaScriptEnabled(true);
        app.getSettings().setDomStorageEnabled(true);
        app.getSettings().setAllowFileAccess(false);
        app.setWebViewClient(localClient());
        app.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> callback,
                    FileChooserParams params
            ) {
                // A newer chooser request replaces an unanswered one, and the old callback gets
                // null so the page treats it as cancelled instead of waiting forever.
                if (picker != null) {
                    picker.onReceiveValue(null);
                }
                picker = callback;
                Intent document = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*");
                // If no activity handles ACTION_OPEN_DOCUMENT the start throws, so the callback is
                // answered with null and cleared; returning true tells the WebView the app owns
                // the callback either way.
                try {
                    startActivityForResult(document, IMPORT);
                } catch (RuntimeException failure) {
                    picker = null;
                    callback.onReceiveValue(null);
                    message("The Android file picker is unavailable.");
                }
                return true;
            }

            @Override
            public boolean onJsPrompt(
                    WebView webView,
                    String url,
                    String text,
                    String requested,
                    JsPromptResult result
            ) {
                // Prompts act only for the exact HOME URL, so any other page, including HOME with
                // a query or fragment, is cancelled.
                if (!HOME.equals(url)) {
                    result.cancel();
                    return true;
                }
                try {
                    // The prompt message is the action tag and the default value is its payload;
                    // for export the payload is JSON such as {"name":"plan.txt","data":"..."},
                    // which stores the data and suggests plan.txt as the file name, while a
                    // missing field throws JSONException and is caught below.
                    if ("majic-wave-export".equals(text)) {
                        JSONObject exported = new JSONObject(requested);
                        exportData = exported.getString("data");
                        Intent document = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("application/octet-stream")
                                .putExtra(Intent.EXTRA_TITLE, exported.getString("name"));
                        startActivityForResult(document, EXPORT);
                    } else if ("majic-wave-print".equals(text)) {
                        print(requested);
                    } else {
                        result.cancel();
                        return true;
                    }
                    // Confirming only means the action was started; the save outcome is reported
                    // later by a toast.
                    result.confirm("ok");
                } catch (Exception failure) {
                    // Clearing the export text keeps a failed start from leaving stale content for
                    // a later EXPORT result.
                    exportData = null;
                    result.cancel();
                    message("Android could not open that action.");
                }
                return true;
            }
        });
        // Restores the export text if the activity was recreated while the save dialog was open.
        if (state != null) {
            exportData = state.getString("pendingExport");
        }
        setContentView(app);
        app.loadUrl(HOME);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("pendingExport", exportData);
    }

    private WebViewClient localClient() {
        return new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String path = uri.getPath();
                // Remote API calls pass to the network by returning null: https, either listed
                // host, default or 443 port, and either a path under /wp-json/majic-wave/v1/ or
                // the root path with a rest_route query in that namespace; since && binds tighter
                // than ||, the query checks apply only to the root-path branch.
                if ("https".equals(uri.getScheme())
                        && ("www.wellness-site.example".equals(uri.getHost())
                        || "wellness-site.example".equals(uri.getHost()))
                        && (uri.getPort() == -1 || uri.getPort() == 443)
                        && (path.startsWith("/wp-json/majic-wave/v1/")
                        || "/".equals(path)
                        && uri.getQuery() != null
                        && uri.getQuery().startsWith("rest_route=/majic-wave/v1/"))) {
                    return null;
                }
                // The asset name is the path without its leading slash, so /index.html opens
                // index.html in the assets; the root path and any path containing ".." are never
                // looked up and end in the 404.
                if (local(uri) && path != null && path.length() > 1 && !path.contains("..")) {
                    String extension = MimeTypeMap.getFileExtensionFromUrl(path);
                    String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    // Scripts are always served as application/javascript, whatever the system
                    // MIME table maps the extension to.
                    if ("js".equals(extension)) {
                        type = "application/javascript";
                    }
                    try {
                        return new WebResourceResponse(
                                type == null ? "application/octet-stream" : type,
                                "UTF-8",
                                getAssets().open(path.substring(1))
                        );
                    } catch (IOException missing) {
                        // Fall through to a 404 response.
                    }
                }
                // Requests not passed through and not found as assets, including those to other
                // hosts, get an empty 404, so the WebView never fetches them itself.
                return new WebResourceResponse(
                        "text/plain",
                        "UTF-8",
                        404,
                        "Not Found",
                        Collections.emptyMap(),
                        new ByteArrayInputStream(new byte[0])
                );
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Navigation within the local origin stays in the WebView, main-frame http and
                // https links open in an external app, and every other navigation, including
                // subframes and other schemes, is blocked by returning true.
                if (local(uri)) {
                    return false;
                }
                String scheme = uri.getScheme();
                if (request.isForMainFrame()
                        && ("https".equals(scheme) || "http".equals(scheme))) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (RuntimeException failure) {
                        message("No browser is available.");
                    }
                }
                return true;
            }
        };
    }

    /**
     * Port -1 means no explicit port, so a URL with an explicit :443 is not treated as local.
     */
    private boolean local(Uri uri) {
        return "https".equals(uri.getScheme())
                && HOST.equals(uri.getHost())
                && uri.getPort() == -1;
    }

    /**
     * The HOME base URL lets relative asset links in the HTML resolve through the same asset
     * interception. The page is kept in a field, as an off-screen WebView that nothing holds
     * can be collected before it finishes loading.
     */
    private void print(String html) {
        WebView page = new WebView(this);
        printPage = page;
        page.getSettings().setAllowFileAccess(false);
        page.getSettings().setAllowContentAccess(false);
        WebViewClient assets = localClient();
        // The wrapper serves assets the same way but adds a one-shot onPageFinished that swaps
        // back to the plain asset client, so later finish events do not start another print job.
        page.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
                return assets.shouldInterceptRequest(webView, request);
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                page.setWebViewClient(assets);
                getSystemService(PrintManager.class).print(
                        "Majic Wave Plan",
                        page.createPrintDocumentAdapter("Majic Wave Plan"),
                        null
                );
            }
        });
        page.loadDataWithBaseURL(HOME, html, "text/html", "UTF-8", null);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled or empty result becomes a null uri, which ends the chooser with null and
        // skips the export write.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        // Chooser results are handled first; an IMPORT result with no pending picker falls to the
        // next check and is ignored.
        if (request == IMPORT && picker != null) {
            ValueCallback<Uri[]> callback = picker;
            picker = null;
            callback.onReceiveValue(uri == null ? null : new Uri[] {uri});
            return;
        }
        if (request != EXPORT) {
            return;
        }
        // The export text is taken and cleared before the checks, so a cancelled save dialog
        // discards it.
        String content = exportData;
        exportData = null;
        if (uri == null || content == null) {
            return;
        }
        // Mode "wt" truncates the target, so overwriting a longer file leaves none of its old
        // bytes after the UTF-8 content.
        try (OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
            if (output == null) {
                throw new IOException("No output stream");
            }
            output.write(content.getBytes(StandardCharsets.UTF_8));
            message("Plan file saved.");
        } catch (IOException | SecurityException failure) {
            message("The plan file could not be saved.");
        }
    }

    private void message(String value) {
        Toast.makeText(this, value, Toast.LENGTH_LONG).show();
    }
}
