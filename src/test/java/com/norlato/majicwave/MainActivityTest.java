/*
 * Robolectric tests that drive MainActivity's WebView through the WebViewClient and
 * WebChromeClient it registers, never through a real page. Before each test, launch() builds a
 * fresh activity and takes the two clients from the WebView's shadow. The tests then call the
 * client methods directly: requests come from a proxy-backed WebResourceRequest, JavaScript
 * prompts come through onJsPrompt, and picker or save results go into onActivityResult or the
 * shadow's receiveResult. Two class-wide shadows record what the print path does: the last WebView
 * given HTML, held weakly, and each PrintManager job name.
 */
package com.norlato.majicwave;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Both shadows apply to every test in the class, so any WebView.loadDataWithBaseURL or
 * PrintManager.print call made by the activity is recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.PrintPage.class, MainActivityTest.Printer.class})
public class MainActivityTest {
    // Start page of the app. Prompts are only honoured when they report this URL as their origin
    // (see promptsFromElsewhereOrOfUnknownNamesAreCancelled).
    private static final String HOME = "https://appassets.androidplatform.net/index.html";
    // A well-formed export payload: "name" is expected as the CREATE_DOCUMENT title and "data" as
    // the exact text written to the chosen file.
    private static final String EXPORT = "{\"name\":\"my.txt\",\"data\":\"new\"}";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    // Refreshed by launch() before every test, so no activity, WebView or client state carries
    // between tests.
    private ActivityController<MainActivity> controller;
    private WebView app;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void launch() {
        // setup() runs the activity through create, start and resume, so the WebView already
        // exists and has loaded its start page when the tests inspect it.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Assumes the WebView is the only, or first, child of the content view.
        app = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        client = shadowOf(app).getWebViewClient();
        chrome = shadowOf(app).getWebChromeClient();
    }

    @Test
    public void launchLoadsHomeWithJavaScriptAndNoFileAccess() {
        assertEquals(HOME, shadowOf(app).getLastLoadedUrl());
        assertTrue(app.getSettings().getJavaScriptEnabled());
        assertTrue(app.getSettings().getDomStorageEnabled());
        assertFalse(app.getSettings().getAllowFileAccess());
    }

    @Test
    public void assetsAndTheApiPassAndEverythingElseIsAnEmpty404() throws IOException {
        // The asset host serves index.html as text/html, and the page pulls in app.js.
        WebResourceResponse page = intercept(client, HOME);
        assertEquals("text/html", page.getMimeType());
        assertTrue(read(page).contains("src=\"app.js\""));
        WebResourceResponse script = intercept(client, "https://appassets.androidplatform.net/app.js");
        assertEquals("application/javascript", script.getMimeType());
        String code = read(script);
        // The script must contain both prompt names, because the page reaches the activity only
        // through these two prompts.
        assertTrue(code.contains("\"majic-wave-export\"") && code.contains("\"majic-wave-print\""));
        // A null response means the WebView fetches the URL itself; both the wp-json path form and
        // the rest_route query form on the www host with an explicit :443 get through.
        for (String api : new String[] {
                "https://wellness-site.example/wp-json/majic-wave/v1/plans",
                "https://www.wellness-site.example:443/?rest_route=/majic-wave/v1/plans"}) {
            assertNull(api, intercept(client, api));
        }
        // Everything else gets an empty 404: the bare root, dot segments, a missing asset, an
        // explicit :443 on the asset host (unlike the API host), other hosts, rest_route off the
        // root path, plain http and a non-default port.
        for (String url : new String[] {
                "https://appassets.androidplatform.net/",
                "https://appassets.androidplatform.net/a/../index.html",
                "https://appassets.androidplatform.net/missing.html",
                "https://appassets.androidplatform.net:443/index.html",
                "https://other.example/index.html",
                "https://wellness-site.example/",
                "https://wellness-site.example/about?rest_route=/majic-wave/v1/plans",
                "http://wellness-site.example/wp-json/majic-wave/v1/plans",
                "https://wellness-site.example:8443/wp-json/majic-wave/v1/plans"}) {
            WebResourceResponse missing = intercept(client, url);
            assertEquals(url, 404, missing.getStatusCode());
            // read() returning -1 on the first call shows the body is empty, not merely
            // unreadable.
            assertEquals(url, -1, missing.getData().read());
        }
    }

    @Test
    public void onlyExternalMainFrameWebLinksOpenABrowser() {
        ShadowActivity activity = shadowOf(controller.get());
        // false leaves the start page for the WebView to load itself; no intent is started for it.
        assertFalse(client.shouldOverrideUrlLoading(app, request(HOME, true)));
        assertNull(activity.getNextStartedActivity());
        // Both http and https main-frame links are handed to an ACTION_VIEW intent carrying the
        // exact URL.
        for (String url : new String[] {"https://example.com/", "http://example.com/"}) {
            assertTrue(client.shouldOverrideUrlLoading(app, request(url, true)));
            Intent view = activity.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(url, view.getDataString());
        }
        // A non-main-frame web link and a mailto link are both consumed (true) without starting
        // anything, as the following assertNull shows.
        assertTrue(client.shouldOverrideUrlLoading(app, request("https://example.com/", false)));
        assertTrue(client.shouldOverrideUrlLoading(app, request("mailto:plan@example.com", true)));
        assertNull(activity.getNextStartedActivity());
    }

    @Test
    public void withNoActivityToStartTheUserIsTold() {
        // Makes startActivity throw when no activity resolves the intent, simulating a device
        // without a browser or document picker.
        shadowOf(controller.get().getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(app, request("https://example.com/", true));
        assertEquals("No browser is available.", ShadowToast.getTextOfLatestToast());
        List<Uri[]> answers = new ArrayList<>();
        // Even when no picker can be started, the chooser is reported as handled and its callback
        // gets a single null, so the page is never left waiting.
        assertTrue(chrome.onShowFileChooser(app, answers::add, null));
        assertEquals(Collections.singletonList(null), answers);
        assertEquals("The Android file picker is unavailable.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importHandsThePickedDocumentToTheLatestChooser() {
        List<Uri[]> first = new ArrayList<>();
        List<Uri[]> second = new ArrayList<>();
        chrome.onShowFileChooser(app, first::add, null);
        Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        assertTrue(pick.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", pick.getType());
        // A second chooser replaces the first, and the first callback is answered with null right
        // away.
        chrome.onShowFileChooser(app, second::add, null);
        assertEquals(Collections.singletonList(null), first);
        Uri plan = Uri.parse("content://documents/plan.txt");
        // receiveResult finds the request code through the same intent, so the picked Uri goes
        // only to the latest callback, wrapped in a one-element array.
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(plan));
        assertEquals(plan, second.get(0)[0]);
        chrome.onShowFileChooser(app, first::add, null);
        // A cancelled pick also answers with null, giving first its second null entry.
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(null, null), first);
    }

    @Test
    public void exportWritesThePlanOnceEvenAfterRecreationAndNotWhenCancelled() throws IOException {
        File file = folder.newFile();
        Files.writeString(file.toPath(), "an older and longer plan");
        Intent saved = new Intent().setData(Uri.fromFile(file));
        // The cancelled export and the later successful one get the same request code, which is
        // read once here and reused after recreation.
        prompt(HOME, "majic-wave-export", "{\"name\":\"my.txt\",\"data\":\"cancelled\"}");
        int code = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;
        // The cancellation drops the pending data, so the OK result on the next line writes
        // nothing and the older text survives.
        controller.get().onActivityResult(code, Activity.RESULT_CANCELED, saved);
        controller.get().onActivityResult(code, Activity.RESULT_OK, saved);
        assertEquals("an older and longer plan", Files.readString(file.toPath()));
        assertEquals("ok", prompt(HOME, "majic-wave-export", EXPORT).getStringResult());
        Intent create = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("my.txt", create.getStringExtra(Intent.EXTRA_TITLE));
        // The pending export outlives recreate(): the new activity instance still writes "new",
        // and the old, longer content is gone, not partly overwritten.
        controller.recreate().get().onActivityResult(code, Activity.RESULT_OK, saved);
        assertEquals("new", Files.readString(file.toPath()));
        assertEquals("Plan file saved.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void brokenExportsAreCancelledAndUnsavedFilesReported() throws IOException {
        prompt(HOME, "majic-wave-export", EXPORT);
        int code = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;
        File file = folder.newFile();
        // A child path under a regular file cannot be opened, which forces the save-failure
        // branch.
        Uri unopenable = Uri.fromFile(new File(file, "x"));
        controller.get().onActivityResult(code, Activity.RESULT_OK, new Intent().setData(unopenable));
        assertEquals("The plan file could not be saved.", ShadowToast.getTextOfLatestToast());
        for (String broken : new String[] {"{\"data\":\"lost\"}", "{"}) {
            // Clears earlier toasts so each round checks only the toast that its own broken prompt
            // raised.
            ShadowToast.reset();
            // A payload missing "name" and one that is not valid JSON both cancel the prompt
            // instead of starting a save.
            assertTrue(shadowOf(prompt(HOME, "majic-wave-export", broken)).wasCancelled());
            assertEquals("Android could not open that action.", ShadowToast.getTextOfLatestToast());
        }
        // The earlier failed save cleared the pending export and the broken prompts set none, so
        // this OK result leaves the new file empty.
        controller.get().onActivityResult(code, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(0, file.length());
    }

    @Test
    public void printRendersThePlanOnHomeAndPrintsItOnce() {
        assertEquals("ok", prompt(HOME, "majic-wave-print", "<pre>plan</pre>").getStringResult());
        // The page is held only weakly by PrintPage, so these collections let page.get() below
        // return null unless MainActivity keeps a strong reference while the page loads.
        for (int round = 0; round < 5; round++) {
            System.gc();
        }
        WebView page = PrintPage.page.get();
        // The printed HTML is loaded with HOME as base URL, so relative references resolve against
        // the asset host.
        assertEquals(HOME, shadowOf(page).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals("<pre>plan</pre>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        // The print WebView has its own client, which also serves the bundled assets.
        WebViewClient printing = shadowOf(page).getWebViewClient();
        assertEquals("application/javascript",
                intercept(printing, "https://appassets.androidplatform.net/app.js").getMimeType());
        printing.onPageFinished(page, HOME);
        // A second finish callback, read fresh from the shadow, must not start another job; only
        // one "Majic Wave Plan" job is recorded.
        shadowOf(page).getWebViewClient().onPageFinished(page, HOME);
        assertEquals(Arrays.asList("Majic Wave Plan"), Printer.jobs);
    }

    @Test
    public void promptsFromElsewhereOrOfUnknownNamesAreCancelled() {
        // A known prompt name from any page other than HOME is cancelled, as is an unknown name
        // from HOME, and neither starts an activity.
        assertTrue(shadowOf(prompt("https://appassets.androidplatform.net/other.html", "majic-wave-print", ""))
                .wasCancelled());
        assertTrue(shadowOf(prompt(HOME, "majic-wave-import", "")).wasCancelled());
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    // Sends a prompt as the page would and requires onJsPrompt to claim it (true) whatever the
    // outcome; callers read the answer or the cancellation from the returned result.
    private JsPromptResult prompt(String url, String name, String value) {
        // The receiver does nothing; results are read back through the result itself or its
        // shadow.
        JsPromptResult result = new JsPromptResult(done -> { });
        assertTrue(chrome.onJsPrompt(app, url, name, value, result));
        return result;
    }

    // Always asks as a main-frame request and passes the activity's WebView, even when another
    // client is used.
    private WebResourceResponse intercept(WebViewClient with, String url) {
        return with.shouldInterceptRequest(app, request(url, true));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // getUrl answers with the parsed URL and every other method, isForMainFrame included,
        // answers with mainFrame, so only getUrl and boolean getters can be called on it.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, arguments) -> method.getName().equals("getUrl") ? Uri.parse(url) : mainFrame);
    }

    private static String read(WebResourceResponse response) throws IOException {
        // Reads the whole body as UTF-8.
        return new String(response.getData().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Records the print page weakly, so that only MainActivity keeps it loading. */
    @Implements(WebView.class)
    public static class PrintPage extends ShadowWebView {
        /**
         * Static so tests can reach it, and overwritten on every loadDataWithBaseURL, so it holds
         * only the most recently loaded WebView.
         */
        static WeakReference<WebView> page;
        @RealObject private WebView real;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String base, String data, String type, String encoding, String history) {
            // Records the WebView before delegating, so the shadow's usual bookkeeping of the last
            // loaded data still happens.
            page = new WeakReference<>(real);
            super.loadDataWithBaseURL(base, data, type, encoding, history);
        }
    }

    /** Records print jobs: Robolectric's PrintManager has no print service. */
    @Implements(PrintManager.class)
    public static class Printer {
        /**
         * Job names in call order, shared by every Printer shadow instance.
         */
        static final List<String> jobs = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            jobs.add(name);
            // No PrintJob can be built without a print service, so callers of print receive null.
            return null;
        }
    }
}
