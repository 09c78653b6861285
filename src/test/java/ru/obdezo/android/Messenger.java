package ru.obdezo.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

// The stand-in for the messenger server at BackgroundService.ORIGIN: MockWebServer as messenger.example over TLS
// on 127.0.0.1:443 (src/test/resources/hosts names it), answering the four calls the app makes from data a test sets.
final class Messenger extends Dispatcher {
    /**
     * The subject alternative name matches messenger.example, so hostname verification passes.
     */
    private static final HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName("messenger.example").build();
    static {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            // Loading with nulls creates an empty store to add the certificate to.
            store.load(null, null);
            store.setCertificateEntry("messenger", certificate.certificate());
            File file = File.createTempFile("messenger", ".p12");
            try (FileOutputStream out = new FileOutputStream(file)) { store.store(out, "messenger".toCharArray()); }
            // The default trust manager reads these properties when it is first built, so they are
            // set in the static block, when Messenger is first used.
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "messenger");
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        } catch (Exception error) { throw new IllegalStateException(error); }
    }
    final MockWebServer server = new MockWebServer();
    // Answers to /api/conversations in turn, the last one repeating.
    volatile List<String> conversations = List.of("[]");
    volatile int conversationsCode = 200;
    /**
     * Counts conversation requests and picks the next answer.
     */
    private int answered;
    volatile long secretLatest;
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    // "path message" for each message the app sent on a socket, and the open sockets by path.
    final List<String> received = new CopyOnWriteArrayList<>();
    final Map<String, WebSocket> sockets = new ConcurrentHashMap<>();

    Messenger() throws Exception {
        // The same held certificate is served here and trusted above.
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
        server.setDispatcher(this);
        server.start(InetAddress.getByName("127.0.0.1"), 443);
    }
    @Override public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath();
        if (path.startsWith("/api/conversations")) {
            requests.add(request);
            // Math.min holds the last answer: with two answers, requests 0 and 1 get them in turn
            // and request 2 gets min(2, 1) = 1 again. conversationsCode applies to every answer.
            return new MockResponse().setResponseCode(conversationsCode).setBody(conversations.get(Math.min(answered++, conversations.size() - 1)));
        }
        if (path.startsWith("/api/secret/unread")) {
            requests.add(request);
            // For secretLatest 7 the body is {"latest":7}.
            return new MockResponse().setBody("{\"latest\":" + secretLatest + "}");
        }
        // Any path that matches neither API prefix is taken as a socket, and path is captured for
        // its listener.
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            // A reconnect on the same path replaces the entry, so sockets.get returns the newest
            // socket.
            @Override public void onOpen(WebSocket socket, Response response) { sockets.put(path, socket); }
            @Override public void onMessage(WebSocket socket, String text) { received.add(path + " " + text); }
        });
    }
    /**
     * Counts exact matches only.
     */
    long count(String message) { return received.stream().filter(message::equals).count(); }

    // Runs the app's main looper, advancing its clock by step each round, until the condition holds.
    static void until(BooleanSupplier condition, Duration step) throws InterruptedException {
        // At most 300 rounds with 20 ms sleeps; with a 60-second step the looper's clock can move
        // five hours ahead.
        for (int round = 0; round < 300; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        // Checks once more so a timeout fails with a message.
        assertTrue("timed out", condition.getAsBoolean());
    }
    /**
     * A zero step runs whatever work is due without moving the clock.
     */
    static void until(BooleanSupplier condition) throws InterruptedException { until(condition, Duration.ZERO); }
}
