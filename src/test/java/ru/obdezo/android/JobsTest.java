/*
 * Robolectric tests that drive MainActivity's Bridge as the page would and script the server with
 * Messenger, then check what BackgroundService does: authenticating both sockets and keeping them
 * alive, posting notifications for unread messages, calls and secret messages, stopping on logout
 * or rejection, changing its foreground type and wake lock for call media, and routing call audio.
 * Each test begins with the activity set up and then paused, so BackgroundService.visible is false
 * and notifications may be posted. login passes the intent the bridge started to a
 * ServiceController, and connected then waits for one authenticate message carrying the token on
 * each socket.
 */
package ru.obdezo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.obdezo.android.Messenger.until;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

// The page's side through MainActivity's bridge, the server's through the Messenger stand-in.
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
    /**
     * The request paths of the two sockets as Messenger records them; each message received on one
     * is kept as "path message".
     */
    private static final String EVENTS = "/api/events/ws?background=1", CALLS = "/api/calls/ws";
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
    private Messenger messenger;
    private ActivityController<MainActivity> activity;
    private WebView web;
    private MainActivity.Bridge bridge;
    private ServiceController<BackgroundService> controller;
    private BackgroundService service;

    @Before public void open() throws Exception {
        messenger = new Messenger();
        // The app is open, then sent to the background.
        activity = Robolectric.buildActivity(MainActivity.class).setup().pause();
        web = (WebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.Bridge) shadowOf(web).getJavascriptInterface("KVA");
    }
    @After public void close() throws Exception {
        // Null when a test never logged in.
        if (controller != null) controller.destroy();
        activity.stop().destroy();
        // Frees port 443 for the next test's Messenger.
        messenger.server.shutdown();
    }
    // The page logs in: the bridge stores the session and starts the service, which Robolectric then creates.
    private void login(String token) {
        bridge.session("{\"access_token\":\"" + token + "\",\"user\":{\"id\":\"u1\"}}");
        Intent started = shadowOf(app).getNextStartedService();
        // The service is created only once per test, so a second login delivers its new token to
        // the same instance through another start command.
        if (controller == null) controller = Robolectric.buildService(BackgroundService.class, started).create();
        service = controller.withIntent(started).startCommand(0, 1).get();
    }
    /**
     * For example, authenticate(EVENTS, "t1") gives /api/events/ws?background=1
     * {"type":"authenticate","token":"t1"}.
     */
    private static String authenticate(String path, String token) { return path + " {\"type\":\"authenticate\",\"token\":\"" + token + "\"}"; }
    private void connected(String token) throws Exception {
        login(token);
        until(() -> messenger.count(authenticate(EVENTS, token)) == 1 && messenger.count(authenticate(CALLS, token)) == 1);
    }
    /**
     * The expected notification id is the hash code of the tag, which is the conversation id or
     * "call" or "secret".
     */
    private Notification posted(String tag) { return notifications.getNotification(tag.hashCode()); }

    @Test public void sessionKeepsBothSocketsOpenInTheForeground() throws Exception {
        connected("t1");
        Notification ongoing = shadowOf(service).getLastForegroundNotification();
        assertEquals("connection", ongoing.getChannelId());
        assertEquals("KVA Chat", ongoing.extras.getString(Notification.EXTRA_TITLE));
        messenger.sockets.get(EVENTS).send("{\"type\":\"ready\"}");
        until(() -> messenger.count(EVENTS + " {\"type\":\"activity\"}") == 1);
        // The first activity message follows ready; a second one appears only once the clock
        // advances in 60-second steps, so it repeats on a timer.
        until(() -> messenger.count(EVENTS + " {\"type\":\"activity\"}") >= 2, Duration.ofSeconds(60));
        // Its action stops the service.
        assertEquals("Остановить", ongoing.actions[0].title.toString());
        // Feeds the action's saved intent back as a second start command, as tapping the action
        // would.
        controller.withIntent(shadowOf(ongoing.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void risenUnreadCountOfAPushedConversationIsNotified() throws Exception {
        // The first list is the baseline, the second is fetched after resync_required: a stays at
        // 3, b rises from 1 to 2, c rises from 0 to 4 but has push off, so only b is posted.
        messenger.conversations = List.of(
            "[{\"id\":\"a\",\"unread_count\":3,\"push_enabled\":true},{\"id\":\"b\",\"unread_count\":1,\"push_enabled\":true},{\"id\":\"c\",\"unread_count\":0,\"push_enabled\":false}]",
            "[{\"id\":\"a\",\"unread_count\":3,\"push_enabled\":true},{\"id\":\"b\",\"title\":\"Аня\",\"unread_count\":2,\"push_enabled\":true},{\"id\":\"c\",\"unread_count\":4,\"push_enabled\":false}]");
        connected("t1");
        messenger.sockets.get(EVENTS).send("{\"type\":\"ready\"}");
        messenger.sockets.get(EVENTS).send("{\"type\":\"resync_required\"}");
        until(() -> posted("b") != null);
        // Not the baseline, nor an unchanged count, nor a conversation without push.
        assertEquals(2, notifications.size()); // the ongoing one and b
        Notification message = posted("b");
        assertEquals("messages", message.getChannelId());
        assertEquals("Аня", message.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Новое сообщение", message.extras.getString(Notification.EXTRA_TEXT));
        // The tap target is the conversation id, which MainActivity later emits as kva-open.
        assertEquals("b", shadowOf(message.contentIntent).getSavedIntent().getStringExtra("target"));
        assertEquals("Bearer t1", messenger.requests.get(0).getHeader("Authorization"));
        // Nothing is posted while the app is seen.
        BackgroundService.visible = true;
        assertFalse(service.show("x", "Аня", "Привет", "d"));
        // Reset by hand because the flag is static.
        BackgroundService.visible = false;
    }

    @Test public void incomingCallIsPendingAndNotifiedUntilItEnds() throws Exception {
        connected("t1");
        String call = "{\"type\":\"incoming_call\",\"call_id\":\"k1\",\"peer\":{\"nick\":\"Боря\"}}";
        messenger.sockets.get(CALLS).send(call);
        until(() -> posted("call") != null);
        assertEquals("calls", posted("call").getChannelId());
        assertEquals("Боря", posted("call").extras.getString(Notification.EXTRA_TEXT));
        // The pending call is the incoming_call message exactly as the server sent it.
        assertEquals(call, bridge.pendingCall());
        messenger.sockets.get(CALLS).send("{\"type\":\"call_ended\"}");
        until(() -> posted("call") == null);
        assertNull(bridge.pendingCall());
    }

    @Test public void newerSecretMessageIsNotified() throws Exception {
        // Stored before login so the service finds device d1 under the session's user id u1.
        bridge.vault("u1", "{\"deviceId\":\"d1\"}");
        messenger.secretLatest = 7;
        login("t1");
        until(() -> posted("secret") != null);
        assertEquals("Новое секретное сообщение", posted("secret").extras.getString(Notification.EXTRA_TEXT));
        // No ready is sent in this test, and it expects the first recorded request to be the
        // secret poll carrying the vault's device id.
        assertEquals("d1", messenger.requests.get(0).getHeader("X-Secret-Device"));
    }

    @Test public void rejectedSessionStopsTheService() throws Exception {
        connected("t1");
        // Close code 4401 stops the service, unlike the 1000 close in
        // newTokenReconnectsAndOtherClosesRetry, which leads to a reconnect.
        messenger.sockets.get(CALLS).close(4401, "");
        until(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test public void unauthorizedConversationsStopTheService() throws Exception {
        messenger.conversationsCode = 401;
        connected("t1");
        messenger.sockets.get(EVENTS).send("{\"type\":\"ready\"}");
        until(() -> shadowOf(service).isStoppedBySelf());
    }

    @Test public void loggingOutStopsTheService() {
        login("t1");
        bridge.session(null);
        // Logging out starts the service again; that start is delivered as command 2, after which
        // the service stops itself.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test public void newTokenReconnectsAndOtherClosesRetry() throws Exception {
        connected("t1");
        // With a new token each socket authenticates once with t2; the later close with code 1000
        // must bring a second t2 authentication within the one-second steps.
        connected("t2");
        messenger.sockets.get(CALLS).close(1000, "");
        until(() -> messenger.count(authenticate(CALLS, "t2")) == 2, Duration.ofSeconds(1));
        assertFalse(shadowOf(service).isStoppedBySelf());
    }

    @Test public void callMediaKeepsTheServiceAwake() throws Exception {
        login("t1");
        bridge.media(true, true);
        // Microphone and camera types are added to the special-use type while both are on.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA,
            service.getForegroundServiceType());
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        bridge.media(false, false);
        assertFalse(lock.isHeld());
        // A failure reaches the page.
        activity.resume();
        shadowOf(service).setThrowInStartForeground(new IllegalStateException());
        bridge.media(true, false);
        until(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains("kva-native-error"));
    }

    // Robolectric's devices all have id 0: give each its own.
    private static AudioDeviceInfo device(int type, int id) {
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
        // Sets the handle id inside the device's port by reflection, so the routes below get ids 1
        // and 2.
        ReflectionHelpers.setField(ReflectionHelpers.getField(ReflectionHelpers.getField(device, "mPort"), "mHandle"), "mId", id);
        return device;
    }
    @Test public void routesCallAudioAndRestoresIt() throws Exception {
        AudioManager audio = app.getSystemService(AudioManager.class);
        AudioDeviceInfo earpiece = device(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE, 1), speaker = device(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, 2);
        shadowOf(audio).setAvailableCommunicationDevices(List.of(earpiece, speaker));
        // A non-call mode set first, so the test can see it restored after the call.
        audio.setMode(AudioManager.MODE_RINGTONE);
        // Nothing to route before the call's audio is on.
        assertEquals("[]", bridge.audioRoutes());
        // Before audio(true), no route is listed and selecting one fails.
        assertFalse(bridge.audioRoute("2"));

        bridge.audio(true);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
        assertTrue(bridge.audioRoute("2"));
        // Routes come back as a JSON array with string ids, a label and a selected flag; only the
        // chosen id 2 is selected.
        assertEquals("[{\"id\":\"1\",\"label\":\"Телефон\",\"selected\":false},{\"id\":\"2\",\"label\":\"Динамик\",\"selected\":true}]", bridge.audioRoutes());
        bridge.audio(false);
        assertEquals(AudioManager.MODE_RINGTONE, audio.getMode());
    }
}
