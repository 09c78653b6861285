/*
 * Checks MainActivity without the service or a server: launching loads BackgroundService.ORIGIN,
 * exposes the KVA interface and requests permissions, and pausing and resuming flip
 * BackgroundService.visible. It then checks that emit reaches the page, and that a notification
 * target arrives as a kva-open event both in a running activity and on a cold start once the page
 * has finished loading.
 */
package ru.obdezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private static ShadowWebView page(ActivityController<MainActivity> controller) {
        return shadowOf((WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0));
    }
    // The page's last script, once the work posted to the UI thread has run.
    private static String script(ShadowWebView page) {
        // Idling the main looper runs anything emit left queued through runOnUiThread.
        shadowOf(Looper.getMainLooper()).idle();
        return page.getLastEvaluatedJavascript();
    }
    private static String event(String name, String detail) {
        // Built with plain quotes, which matches JSONObject.quote only for details with no
        // characters it escapes, as in every value here.
        return "window.dispatchEvent(new CustomEvent(\"" + name + "\", {detail: \"" + detail + "\"}))";
    }

    @Test public void launchesThePageAndHandsTargetsAndEventsOn() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        ShadowWebView page = page(controller);
        assertEquals(BackgroundService.ORIGIN, page.getLastLoadedUrl());
        assertNotNull(page.getJavascriptInterface("KVA"));
        assertTrue(Arrays.asList(shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.RECORD_AUDIO));
        // setup runs through onResume, so the flag is already true.
        assertTrue(BackgroundService.visible);
        controller.pause();
        assertFalse(BackgroundService.visible);
        controller.resume();

        MainActivity.emit("kva-native-error", "Ошибка");
        assertEquals(event("kva-native-error", "Ошибка"), script(page));
        // A notification's target, to the running app and on a cold start once the page has loaded.
        controller.newIntent(new Intent().putExtra("target", "c1"));
        assertEquals(event("kva-open", "c1"), script(page));
        controller.pause().stop().destroy();
        // A new activity whose launch intent carries the target, as a notification would start it.
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(launch).putExtra("target", "secret")).setup();
        // Calls the client by hand to simulate the load finishing, so the held target can be
        // delivered.
        page(controller).getWebViewClient().onPageFinished(null, BackgroundService.ORIGIN);
        assertEquals(event("kva-open", "secret"), script(page(controller)));
        controller.pause().stop().destroy();
    }
}
