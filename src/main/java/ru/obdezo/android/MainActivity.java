/*
 * Hosts the web app at BackgroundService.ORIGIN in a WebView and links it to native code in both
 * directions. The page calls into Bridge, exposed as window.KVA, to store its session and vault,
 * start the background service, report call media and control call audio. Native code answers
 * through the static emit, which dispatches a DOM CustomEvent in whichever activity the static
 * current field holds. A notification target comes either in the launch intent, held until the
 * first page load finishes, or through onNewIntent while the activity already runs. onResume and
 * onPause keep BackgroundService.visible in step with the activity.
 */
package ru.obdezo.android;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Read by emit from whatever thread calls it, hence volatile; onDestroy clears it only while
     * it still points at that instance, so a newer activity is never unset by an older one's
     * teardown.
     */
    private static volatile MainActivity current;
    private WebView web;
    private DirectAudio audio;
    // The notification's target for a cold start, handed on once the page has loaded.
    private String target;
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        current = this;
        audio = new DirectAudio(this);
        // Kept until onPageFinished, because an event dispatched before the page's script has
        // loaded would have no listener.
        target = getIntent().getStringExtra("target");
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.addJavascriptInterface(new Bridge(), "KVA");
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // Nulling right after means only the first finished load delivers the target;
                // later reloads emit nothing.
                if (target != null) emit("kva-open", target);
                target = null;
            }
        });
        // Calls run in the page: it gets the camera and microphone it asks for.
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) { request.grant(request.getResources()); }
        });
        setContentView(web);
        // Asked only on a fresh start: after a recreation with saved state the request is not
        // repeated.
        if (state == null) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}, 1);
        // Loaded last, once the bridge and both clients are installed, so the page sees window.KVA
        // from its first script.
        web.loadUrl(BackgroundService.ORIGIN);
    }
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String next = intent.getStringExtra("target");
        // The page is already loaded here, so the target is emitted at once rather than stored.
        if (next != null) emit("kva-open", next);
    }
    @Override protected void onResume() {
        super.onResume();
        BackgroundService.visible = true;
    }
    @Override protected void onPause() {
        BackgroundService.visible = false;
        super.onPause();
    }
    @Override protected void onDestroy() {
        if (current == this) current = null;
        web.destroy();
        super.onDestroy();
    }
    /**
     * JSONObject.quote escapes and wraps each string, so emit("kva-open", "c1") runs
     * window.dispatchEvent(new CustomEvent("kva-open", {detail: "c1"})). With no live activity the
     * event is dropped; the local copy keeps a concurrent onDestroy from nulling it between the
     * check and the use.
     */
    static void emit(String event, String detail) {
        MainActivity activity = current;
        if (activity == null) return;
        String script = "window.dispatchEvent(new CustomEvent(" + JSONObject.quote(event) + ", {detail: " + JSONObject.quote(detail) + "}))";
        // evaluateJavascript must run on the UI thread, while emit may be called from any thread.
        activity.runOnUiThread(() -> activity.web.evaluateJavascript(script, null));
    }
    // window.KVA in the page.
    final class Bridge {
        @JavascriptInterface public void session(String json) {
            SessionStore.write(MainActivity.this, json);
            // The service is started on every call, including a logout with null, so it can pick
            // up the new session or stop.
            startForegroundService(new Intent(MainActivity.this, BackgroundService.class));
        }
        @JavascriptInterface public void vault(String userId, String json) { SessionStore.writeVault(MainActivity.this, userId, json); }
        @JavascriptInterface public String pendingCall() { return BackgroundService.pendingCall; }
        @JavascriptInterface public void media(boolean microphone, boolean camera) {
            // Handed to the UI thread; if the service is not running, the report is ignored.
            runOnUiThread(() -> {
                BackgroundService service = BackgroundService.instance;
                if (service != null) service.media(microphone, camera);
            });
        }
        @JavascriptInterface public void audio(boolean enabled) { audio.active(enabled); }
        @JavascriptInterface public String audioRoutes() { return audio.routes(); }
        @JavascriptInterface public boolean audioRoute(String id) { return audio.select(id); }
    }
}
