/*
 * Keeps a foreground service that holds two web sockets ("events" and "calls") open while a stored
 * session exists, and turns what the server pushes into local notifications. onStartCommand reads
 * the stored access token, and when the token changes it tears down the old connection with
 * disconnect and calls connect. connect opens both sockets and starts the presence and
 * secret-unread loops on the main-thread handler. Socket messages and HTTP callbacks are posted to
 * that handler and dropped unless their captured generation still matches, so unread, seen and the
 * refresh flags are updated in handler posts. media widens the foreground type and holds a wake
 * lock while a call uses the microphone or camera.
 */
package ru.obdezo.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackgroundService extends Service {
    static final String ORIGIN = "https://messenger.example";
    /**
     * While true, show suppresses every notification and pollSecret skips its request.
     */
    static volatile boolean visible;
    /**
     * Raw JSON text of the latest incoming_call message; it is cleared when the call ends, is
     * rejected or is accepted, and also on disconnect and destroy.
     */
    static volatile String pendingCall;
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service is alive.
     */
    static volatile BackgroundService instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One client serves both sockets and the HTTP polls; the 25-second ping keeps idle sockets
     * alive.
     */
    private final OkHttpClient client = new OkHttpClient.Builder().pingInterval(25, TimeUnit.SECONDS).build();
    private WebSocket events, calls;
    private boolean eventsReady = false;
    // Bumped on every disconnect so callbacks from older connections are ignored.
    private volatile int generation = 0;
    private String token;
    private PowerManager.WakeLock wakeLock;
    /**
     * Microphone and camera foreground-type bits last applied by media, reused by onStartCommand
     * so that restarting the foreground notification keeps them.
     */
    private int mediaType = 0;
    private boolean callActive = false;
    private boolean stopped = false;
    /**
     * refreshing marks a conversations request in flight; refreshAgain records that a refresh was
     * asked for meanwhile, so at most one extra run follows.
     */
    private boolean refreshing = false;
    private boolean refreshAgain = false;
    /**
     * Last unread_count per conversation id, which refresh compares against to detect increases.
     */
    private final Map<String,Integer> unread = new HashMap<>();
    /**
     * Ids already notified, kept in insertion order so the oldest can be evicted once there are
     * more than 1000.
     */
    private final Set<String> seen = new LinkedHashSet<>();
    /**
     * Stays false until the first successful refresh, so unread counts that already exist at
     * connect time raise no notifications.
     */
    private boolean initialized = false;
    /**
     * Highest "latest" value seen from the secret unread endpoint; connect resets it to 0.
     */
    private long secretLatest = 0;
    /**
     * Re-posts itself every 15 seconds until stopped; disconnect removes the pending post.
     */
    private final Runnable secretPoll = new Runnable() { public void run() {
        if (stopped) return;
        pollSecret();
        handler.postDelayed(this, 15000);
    }};
    /**
     * Sends an activity message every 60 seconds, but only after the events socket has reported
     * ready.
     */
    private final Runnable presence = new Runnable() { public void run() {
        if (stopped) return;
        if (eventsReady && events != null) events.send("{\"type\":\"activity\"}");
        handler.postDelayed(this, 60000);
    }};
    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        channels();
    }
    /**
     * show picks "calls" or "messages" by tag and ongoing uses "connection", so these ids must
     * match those builders.
     */
    private void channels() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("connection", "Фоновое соединение", NotificationManager.IMPORTANCE_LOW));
        manager.createNotificationChannel(new NotificationChannel("messages", "Сообщения", NotificationManager.IMPORTANCE_DEFAULT));
        manager.createNotificationChannel(new NotificationChannel("calls", "Входящие звонки", NotificationManager.IMPORTANCE_HIGH));
    }
    /**
     * The request code is target.hashCode(), so each target gets its own PendingIntent, and
     * FLAG_UPDATE_CURRENT refreshes the extras when the same target is reused.
     */
    static PendingIntent open(Context context, String target) {
        Intent intent = new Intent(context, MainActivity.class).putExtra("target", target).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context, target.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * The stop action sends a "stop" intent back to onStartCommand, which ends the service.
     */
    private Notification ongoing() {
        Intent stop = new Intent(this, BackgroundService.class).setAction("stop");
        return new NotificationCompat.Builder(this, "connection")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("KVA Chat")
            .setContentText("Фоновое соединение включено")
            .setOngoing(true)
            .setContentIntent(open(this, ""))
            .addAction(0, "Остановить", PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_IMMUTABLE))
            .build();
    }
    /**
     * A "stop" action ends the service without restart. Otherwise the service goes foreground
     * before reading the session, stops if no session is stored, and reconnects only when the
     * token differs. Any exception, such as a missing access_token or a refused startForeground,
     * stops the service.
     */
    @Override public int onStartCommand(Intent intent, int flags, int id) {
        if (intent != null && "stop".equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // The special-use type applies only on Android 14 and later; older versions pass just
            // the media bits.
            int foregroundType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
            startForeground(1, ongoing(), mediaType | foregroundType);
            String stored = SessionStore.read(this);
            if (stored == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            String nextToken = new JSONObject(stored).getString("access_token");
            // On a first start the token is null, so any stored token differs and a connection is
            // made; a repeat start with the same token changes nothing.
            if (!nextToken.equals(token)) {
                disconnect();
                token = nextToken;
                initialized = false;
                unread.clear();
                seen.clear();
                // disconnect set stopped to true, so it must be reset here or connect would return
                // at once.
                stopped = false;
                connect();
            }
            return START_STICKY;
        } catch (Exception error) {
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * Calls startForeground again with the new type set. mediaType is stored only after that
     * succeeds, so a failure keeps the old bits and the wake lock as they were. For example,
     * microphone only on Android 11+ gives the microphone flag, and both false gives 0 and
     * releases the wake lock.
     */
    void media(boolean microphone, boolean camera) {
        callActive = microphone || camera;
        try {
            int foregroundType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE ? ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE : 0;
            int microphoneFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
            int cameraFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA : 0;
            int type = (microphone ? microphoneFlag : 0) | (camera ? cameraFlag : 0);
            startForeground(1, ongoing(), foregroundType | type);
            mediaType = type;
            if (callActive && wakeLock == null) {
                wakeLock = ((PowerManager)getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "KVA:call");
                // The 3-hour timeout (10,800,000 ms) makes the lock lapse even if media is never
                // called with both false.
                wakeLock.acquire(3 * 60 * 60 * 1000L);
            }
            if (!callActive && wakeLock != null) {
                if (wakeLock.isHeld()) wakeLock.release();
                wakeLock = null;
            }
        } catch (Exception error) {
            MainActivity.emit("kva-native-error", "Не удалось продолжить звонок в фоне");
        }
    }
    private void connect() {
        if (stopped || token == null) return;
        // After a reset to 0, the first poll notifies for any positive latest not already in seen.
        secretLatest = 0;
        events = socket("events");
        calls = socket("calls");
        handler.post(presence);
        handler.post(secretPoll);
    }
    /**
     * Needs the user id from the session and a vault holding deviceId, and returns quietly
     * otherwise; a failure waits for the next 15-second tick. A notification appears only when
     * latest strictly increases, and the id "secret-<latest>" lets seen drop duplicates.
     */
    private void pollSecret() {
        if (visible) return;
        try {
            String current = SessionStore.read(this);
            if (current == null) return;
            JSONObject user = new JSONObject(current).getJSONObject("user");
            String vault = SessionStore.readVault(this, user.getString("id"));
            if (vault == null) return;
            String device = new JSONObject(vault).getString("deviceId");
            int currentGeneration = generation;
            client.newCall(new Request.Builder().url(ORIGIN + "/api/secret/unread")
                .header("Authorization", "Bearer " + token).header("X-Secret-Device", device).build())
                .enqueue(new Callback() {
                    public void onFailure(Call call, IOException error) {}
                    public void onResponse(Call call, Response response) {
                        try (Response closing = response) {
                            if (!closing.isSuccessful()) return;
                            long latest = new JSONObject(closing.body().string()).optLong("latest");
                            handler.post(() -> {
                                if (stopped || currentGeneration != generation || latest <= secretLatest) return;
                                secretLatest = latest;
                                show("secret-" + latest, "Квачат", "Новое секретное сообщение", "secret");
                            });
                        } catch (Exception ignored) {}
                    }
                });
        } catch (Exception ignored) {}
    }
    /**
     * Captures the generation and token so that a socket opened before a token change neither acts
     * on its messages nor authenticates with the new token. Only the events URL carries the
     * background=1 query.
     */
    private WebSocket socket(String path) {
        if (path.equals("events")) eventsReady = false;
        int currentGeneration = generation;
        String currentToken = token;
        return client.newWebSocket(new Request.Builder().url("wss://messenger.example/api/" + path + "/ws" + (path.equals("events") ? "?background=1" : "")).build(), new WebSocketListener() {
            public void onOpen(WebSocket socket, Response response) {
                if (currentGeneration != generation) {
                    socket.cancel();
                    return;
                }
                // Authentication is the first message sent over the socket rather than a request
                // header.
                try { socket.send(new JSONObject().put("type", "authenticate").put("token", currentToken).toString()); } catch (Exception ignored) {}
            }
            public void onMessage(WebSocket socket, String text) {
                // Work moves to the main-thread handler so it runs in order with the other state
                // changes there.
                handler.post(() -> {
                    if (stopped || currentGeneration != generation) return;
                    try {
                        JSONObject message = new JSONObject(text);
                        String type = message.optString("type");
                        // "ready" marks the events socket usable, sends activity at once, and
                        // triggers a refresh on the next line.
                        if (path.equals("events") && type.equals("ready")) { eventsReady = true; socket.send("{\"type\":\"activity\"}"); }
                        if (path.equals("events") && (type.equals("ready") || type.equals("servers_changed") || type.equals("resync_required"))) refresh();
                        if (type.equals("incoming_call")) {
                            pendingCall = text;
                            show(message.getString("call_id"), "Входящий звонок", message.getJSONObject("peer").optString("nick"), "call");
                        }
                        if (type.equals("call_ended") || type.equals("call_rejected") || type.equals("call_accepted")) {
                            pendingCall = null;
                            clear("call");
                        }
                    } catch (Exception ignored) {}
                });
            }
            // A failure, or any close that is not a session rejection, reopens the same path after
            // 5 seconds, within the same generation only.
            public void onFailure(WebSocket socket, Throwable error, Response response) { retry(); }
            // Echoes the server's close to complete the closing handshake.
            public void onClosing(WebSocket socket, int code, String reason) { socket.close(code, reason); }
            public void onClosed(WebSocket socket, int code, String reason) {
                // 4401/4403: the server rejected the session, so stop instead of reconnecting.
                if (code == 4401 || code == 4403) handler.post(() -> { if (currentGeneration == generation) stopSelf(); });
                else retry();
            }
            // Replaces the events or calls field with a fresh socket; it is skipped once stopped
            // or superseded.
            private void retry() {
                handler.postDelayed(() -> {
                    if (stopped || currentGeneration != generation) return;
                    if (path.equals("events")) events = socket(path); else calls = socket(path);
                }, 5000);
            }
        });
    }
    /**
     * Coalesces requests: if servers_changed arrives while the ready-triggered request runs,
     * refreshAgain is set and exactly one more refresh follows the response.
     */
    private void refresh() {
        if (refreshing) { refreshAgain = true; return; }
        refreshing = true;
        int currentGeneration = generation;
        client.newCall(new Request.Builder().url(ORIGIN + "/api/conversations")
            .header("Authorization", "Bearer " + token).build()).enqueue(new Callback() {
            public void onFailure(Call call, IOException error) {
                handler.post(() -> {
                    if (currentGeneration != generation) return;
                    refreshing = false;
                    retry();
                });
            }
            private void retry() {
                if (!stopped) handler.postDelayed(() -> { if (currentGeneration == generation && !stopped) refresh(); }, 5000);
            }
            public void onResponse(Call call, Response response) {
                try (Response closing = response) {
                    if (!closing.isSuccessful()) {
                        // A 401 stops the service and other error codes retry after 5 seconds.
                        // refreshing is cleared only for the current generation, because
                        // disconnect already cleared it otherwise.
                        handler.post(() -> { if (currentGeneration == generation) { refreshing = false; if (closing.code() == 401) stopSelf(); else retry(); } });
                        return;
                    }
                    // Parsing happens off the main thread; a parse failure lands in the outer
                    // catch, which clears refreshing without retrying.
                    JSONArray items = new JSONArray(closing.body().string());
                    handler.post(() -> {
                        if (stopped || currentGeneration != generation) return;
                        try {
                            for (int index = 0; index < items.length(); index++) {
                                JSONObject item = items.getJSONObject(index);
                                String id = item.getString("id");
                                int count = item.optInt("unread_count");
                                // Notifies only after the first refresh, when push_enabled is set,
                                // and when the count rose: 2 to 5 notifies, 5 to 3 does not.
                                // nanoTime makes the id unique so seen never blocks it, while the
                                // notification id comes from the conversation tag, so each
                                // conversation shows only its newest message.
                                if (initialized && count > unread.getOrDefault(id, 0) && item.optBoolean("push_enabled")) {
                                    show(id + ":" + System.nanoTime(), item.optString("title"), item.optString("subtitle", "Новое сообщение"), id);
                                }
                                unread.put(id, count);
                            }
                            initialized = true;
                        } catch (Exception ignored) {}
                        // Runs even if an item fails midway, so a malformed entry cannot leave
                        // refreshing stuck true.
                        refreshing = false;
                        if (refreshAgain) {
                            refreshAgain = false;
                            refresh();
                        }
                    });
                } catch (Exception ignored) {
                    handler.post(() -> { if (currentGeneration == generation) refreshing = false; });
                }
            }
        });
    }
    /**
     * Returns false when the notification is suppressed. The body runs under the instance lock.
     * Adding the 1001st id evicts the oldest one. The notification id is tag.hashCode(), so a
     * newer notification with the same tag replaces the older one, and clear(tag) removes it.
     */
    boolean show(String id, String title, String body, String tag) {
        synchronized (this) {
            if (stopped || visible || seen.contains(id)) return false;
            seen.add(id);
            if (seen.size() > 1000) seen.remove(seen.iterator().next());
            String channel = tag.equals("call") ? "calls" : "messages";
            Notification notification = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(body).setAutoCancel(true)
                .setContentIntent(open(this, tag)).setCategory(tag.equals("call") ? Notification.CATEGORY_CALL : Notification.CATEGORY_MESSAGE).build();
            getSystemService(NotificationManager.class).notify(tag.hashCode(), notification);
        }
        return true;
    }
    void clear(String tag) { getSystemService(NotificationManager.class).cancel(tag.hashCode()); }
    /**
     * Setting stopped and bumping generation makes every pending callback from the old sockets and
     * requests a no-op. Removing every handler post stops both loops and any scheduled retries.
     * The token is kept, so onStartCommand compares against it.
     */
    private void disconnect() {
        stopped = true;
        generation++;
        refreshing = false;
        refreshAgain = false;
        pendingCall = null;
        if (events != null) events.cancel();
        if (calls != null) calls.cancel();
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * Also releases a held wake lock, clears the static references and cancels every notification
     * this app has posted.
     */
    @Override public void onDestroy() {
        disconnect();
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        instance = null;
        pendingCall = null;
        getSystemService(NotificationManager.class).cancelAll();
        super.onDestroy();
    }
    @Override public IBinder onBind(Intent intent) { return null; }
}
