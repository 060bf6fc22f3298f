package isaac.aniceta.dev.sshsslopenvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import speedo.TrafficService;

/** Runs in a JVM of its own (see the pom): wss://127.0.0.1.relay.example:4643/ is this loopback server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class SessionSocketTest {

    /**
     * Every text message the server receives, in order; server threads write it and the test
     * thread reads it.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * volatile because onOpen sets it on a server thread and the test thread reads it.
     */
    private volatile WebSocket client;

    private final WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 4643)) {
        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            client = conn;
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            received.add(message);
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
        }
    };

    @Test
    public void sessionSocketRepliesAndKeepsMessagesWhileTheVpnIsUp() throws Exception {
        // The SSL factory must be set before start so every accepted connection speaks TLS; reuse
        // lets the fixed port bind again soon after an earlier run.
        server.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(Loopback.serverContext()));
        server.setReuseAddr(true);
        server.start();
        try {
            Host host = new Host();
            // ANDROID_ID is set so "device1" appears as the second field of the messages the app
            // sends.
            Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "device1");
            host.sendcore(Host.nrixstart(0, 0, "", "", "", "", "", "localhost", "22", "1", "user", "secret", ""));
            // Fields joined by ######: the command, the device id and user set above, then 30.
            String open = "0|0|0|0|newvalidity######device1######user######30";

            // the first broadcast once a user is known opens the session socket again
            host.app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
            assertTrue(received.toString(), host.await(() -> received.contains(open), 15000));
            // retryvalidity is answered with exactly the opening message again.
            client.send("retryvalidity");
            assertTrue(host.await(() -> received.size() == 2, 5000));
            assertEquals(open, received.get(1));
            // isAlive is answered with the same fields under newaddonline.
            client.send("isAlive");
            assertTrue(host.await(() -> received.size() == 3, 5000));
            assertEquals("0|0|0|0|newaddonline######device1######user######30", received.get(2));

            // Any other text is kept as TrafficService.lastMessage, and gtt passes it to the page
            // as the textvalidade text.
            client.send("Expira em 30 dias");
            assertTrue(host.await(() -> TrafficService.lastMessage.equals("Expira em 30 dias"), 5000));
            // Cleared so the contains check sees only what this gtt loads.
            PageShadow.loaded.clear();
            host.sendcore("gtt");
            assertTrue(PageShadow.loaded.toString(), PageShadow.loaded.contains("javascript:$('#textvalidade').text('Expira em 30 dias');"));
            client.send("limit reached");
            assertTrue(host.await(() -> TrafficService.lastMessage.equals("limit reached"), 5000));
            host.sendcore("gtt");
            // "limit reached" reaches the page as devicenotification('reached'), and lastMessage
            // is empty afterwards.
            assertTrue(PageShadow.loaded.toString(), PageShadow.loaded.contains("javascript:devicenotification('reached')"));
            assertEquals("", TrafficService.lastMessage);

            // with the VPN interface down, messages are not kept
            assertEquals(0, new ProcessBuilder("ip", "link", "set", "tun0", "down").inheritIO().start().waitFor());
            client.send("Expira amanha");
            client.send("isAlive");
            // A condition that is never true turns await into a 1 s pause, giving any messages
            // time to arrive before the checks below.
            host.await(() -> false, 1000);
            assertEquals("", TrafficService.lastMessage);
            // Still three: the isAlive sent while the interface was down got no reply.
            assertEquals(3, received.size());
            assertFalse(host.service(TrafficService.class).isVpnInterfaceUp());

            // the service's end closes the session socket
            host.app.stopService(new Intent(host.app, TrafficService.class));
            assertTrue(host.await(() -> !client.isOpen(), 5000));
        } finally {
            // Stops the server even when an assertion fails, so fixed port 4643 is free for later
            // runs.
            server.stop();
        }
    }
}
