package isaac.aniceta.dev.sshsslopenvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.os.PowerManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import isaac.aniceta.dev.sshsslopenvpn.service.SSHCoreService;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import net.openvpn.openvpn.OpenVPNService;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

import svpn.tech.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class SshTest {

    private SshServer sshd;
    private Loopback echo;
    private Host host;
    /**
     * Every value the status view takes, so a short-lived status such as "Autenticação falhou" can
     * still be checked after it has been replaced.
     */
    private final List<String> statuses = new CopyOnWriteArrayList<>();
    /**
     * Counts password attempts across server threads; the host-key test expects it to stay at
     * zero.
     */
    private final AtomicInteger passwords = new AtomicInteger();

    /** An SSH server with a host key of its own; every password it is sent is counted. */
    private void startServer(int port) throws Exception {
        // Each start creates a fresh host key, so restarting on the same port presents the app
        // with a different key, which aServerWhoseHostKeyChangedIsRefusedBeforeThePassword relies
        // on.
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(port);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        sshd.setPasswordAuthenticator((user, password, session) -> {
            // Counted before the check, so wrong passwords are counted as well.
            passwords.incrementAndGet();
            return "user".equals(user) && "secret".equals(password);
        });
        // Accepting every forward lets the SOCKS tunnel open channels to the echo server.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();
    }

    @Before
    public void setUp() throws Exception {
        startServer(0);
        echo = Loopback.echo();
        MainActivity.logText = "";
        host = new Host();
        // Added after the Host is built, so statuses records only changes made during the test.
        status().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                statuses.add(s.toString());
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Only a running service is stopped; tearDown then waits for the fixed ports to close as
        // well.
        if (SSHCoreService.serviceRunning) {
            host.sendcore("nrlixstop");
            host.await(() -> !SSHCoreService.serviceRunning && portsFree(), 10000);
        }
        sshd.stop(true);
        echo.close();
    }

    private TextView status() {
        return host.activity.findViewById(R.id.status);
    }

    private String sshPort() {
        return String.valueOf(sshd.getPort());
    }

    private static boolean portsFree() {
        // The fixed local ports the service listens on; 1080 is the SOCKS port used by
        // assertSocksReachesEcho.
        return Loopback.free(1080) && Loopback.free(8053) && Loopback.free(8083);
    }

    private void connect(String line) throws Exception {
        host.sendcore(line);
        // Up to 20 s for both the connected flag and the "Conectado" status text.
        assertTrue(MainActivity.logText, host.await(() -> SSHCoreService.connected
                && "Conectado".contentEquals(status().getText()), 20000));
    }

    /** A connection through the SOCKS port reaches the echo server through the SSH session. */
    private void assertSocksReachesEcho() throws Exception {
        // The echo server is reached by name through the SOCKS proxy, so the bytes travel over a
        // forward inside the SSH session.
        try (Socket socket = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", 1080)))) {
            socket.setSoTimeout(10000);
            socket.connect(new InetSocketAddress("127.0.0.1", echo.port()), 10000);
            socket.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
            byte[] answer = new byte[4];
            InputStream in = socket.getInputStream();
            // A single read may return fewer than four bytes, so reading repeats until all four
            // have arrived.
            for (int read = 0; read < 4; ) {
                read += in.read(answer, read, 4 - read);
            }
            assertEquals("ping", new String(answer, StandardCharsets.US_ASCII));
        }
    }

    /**
     * Mode 2 connects straight to the SSH port with no proxy or payload; OpenVPNService.isRunning
     * is expected true while connected and false after the stop.
     */
    @Test
    public void directModeConnectsAndStopsFromThePage() throws Exception {
        connect(Host.nrixstart(2, 1, "", "", "", "", "", "localhost", sshPort(), "", "user", "secret", ""));
        assertTrue(MainActivity.logText, MainActivity.logText.contains("Host Fingerprint: "));
        assertTrue(MainActivity.logText, MainActivity.logText.contains("Conectado"));
        assertSocksReachesEcho();
        assertTrue(OpenVPNService.isRunning);

        host.sendcore("nrlixstop");
        assertTrue(host.await(() -> !SSHCoreService.serviceRunning && portsFree(), 10000));
        assertFalse(OpenVPNService.isRunning);
        assertEquals("Desconectado", status().getText().toString());
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.start).getVisibility());
        assertEquals(View.GONE, host.activity.findViewById(R.id.stop).getVisibility());
    }

    /**
     * The first connection accepts and stores the server's key; a restart on the same port brings
     * a new key, and the second attempt must fail with "Host Key changed" before any password is
     * sent.
     */
    @Test
    public void aServerWhoseHostKeyChangedIsRefusedBeforeThePassword() throws Exception {
        String line = Host.nrixstart(2, 1, "", "", "", "", "", "localhost", sshPort(), "", "user", "secret", "");
        connect(line);
        stop();
        int port = sshd.getPort();
        sshd.stop(true);
        startServer(port);
        // Reset because the first, successful connection already counted one attempt.
        passwords.set(0);

        host.sendcore(line);
        assertTrue(MainActivity.logText, host.await(() -> MainActivity.logText.contains("Host Key changed"), 20000));
        assertFalse(SSHCoreService.connected);
        assertEquals(0, passwords.get());
    }

    @Test
    public void httpProxyModeSendsTheFilledPayloadAndStopsFromTheButton() throws Exception {
        try (Loopback proxy = Loopback.proxy()) {
            // As the assertion below shows, [host_port] becomes localhost plus the SSH port,
            // [protocol] becomes HTTP/1.0, [host] becomes localhost and [crlf] becomes CRLF.
            String line = Host.nrixstart(0, 1, "", "", "CONNECT [host_port] [protocol][crlf]Host: [host][crlf][crlf]",
                    "127.0.0.1", String.valueOf(proxy.port()), "localhost", sshPort(), "", "user", "secret", "");
            connect(line);
            assertEquals("CONNECT localhost:" + sshPort() + " HTTP/1.0\r\nHost: localhost\r\n\r\n", proxy.seen.get(0));
            assertSocksReachesEcho();

            // connecting again while connected: a new session through the proxy, one wake lock held
            PowerManager.WakeLock first = ShadowPowerManager.getLatestWakeLock();
            host.sendcore(line);
            assertTrue(MainActivity.logText, host.await(() -> proxy.seen.size() == 2
                    && MainActivity.logText.contains("Forward Successo"), 20000));
            assertSocksReachesEcho();
            assertFalse(first.isHeld());
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

            host.activity.findViewById(R.id.stop).performClick();
            assertTrue(host.await(() -> !SSHCoreService.serviceRunning && portsFree(), 10000));
            assertEquals("Desconectado", status().getText().toString());
            assertEquals(View.VISIBLE, host.activity.findViewById(R.id.start).getVisibility());
        }
    }

    @Test
    public void sslModesSendTheSniOfTheSettings() throws Exception {
        // Both TLS fronts record the server name sent in each handshake: toSsh relays straight to
        // the SSH server, and toProxy relays to the HTTP proxy.
        try (Loopback proxy = Loopback.proxy();
             Loopback toSsh = Loopback.tlsFront(sshd.getPort());
             Loopback toProxy = Loopback.tlsFront(proxy.port())) {
            String front = String.valueOf(toSsh.port());
            // VPNMod 1 keeps a payload without CONNECT; TLS straight from the SSH library
            connect(Host.nrixstart(1, 1, "one.example", "GET / HTTP/1.1[crlf][crlf]", "", "", "", "localhost", front, "", "user", "secret", ""));
            assertSocksReachesEcho();
            stop();
            // VPNMod 3 without an Ssl payload: TLS through the injector on 8083
            connect(Host.nrixstart(3, 1, "three.example", "", "", "", "", "localhost", front, "", "user", "secret", ""));
            assertSocksReachesEcho();
            stop();
            // One server name per connection, in order; the third connection uses the other front.
            assertEquals(List.of("one.example", "three.example"), toSsh.seen);
            // VPNMod 3 with an Ssl payload: TLS, then the payload opens the way through a proxy
            connect(Host.nrixstart(3, 1, "payload.example", "CONNECT 127.0.0.1:" + sshPort() + " [protocol][crlf][crlf]", "",
                    "", "", "localhost", String.valueOf(toProxy.port()), "", "user", "secret", ""));
            assertSocksReachesEcho();
            assertEquals(List.of("payload.example"), toProxy.seen);
            assertEquals("CONNECT 127.0.0.1:" + sshPort() + " HTTP/1.0\r\n\r\n", proxy.seen.get(0));
        }
    }

    /**
     * Shared by tests that connect more than once; each connection must fully stop and free the
     * fixed ports before the next one starts.
     */
    private void stop() throws Exception {
        host.sendcore("nrlixstop");
        assertTrue(host.await(() -> !SSHCoreService.serviceRunning && portsFree(), 10000));
    }

    @Test
    public void slowDnsStartsThePluginAndConnectsToLoopback() throws Exception {
        // Mode 2 with a nameserver and key starts the external DNSTT service; its first intent in
        // host.foreign carries the nameserver, key, server and port from the line.
        connect(Host.nrixstart(2, 1, "ns.example", "", "dnsttkey", "", "", "127.0.0.1", sshPort(), "", "user", "secret", ""));
        assertSocksReachesEcho();
        android.content.Intent plugin = host.foreign.get(0);
        assertEquals("app.rgn.dnsttplugin.DNSTTService", plugin.getComponent().getClassName());
        assertEquals("false", plugin.getStringExtra("intent_stop_dnstt"));
        assertEquals("dnsttkey", plugin.getStringExtra("intent_chave_dnstt"));
        assertEquals("ns.example", plugin.getStringExtra("intent_nameserver_dnstt"));
        // The DNS extra is fixed; no argument of the line above supplies it.
        assertEquals("8.8.8.8", plugin.getStringExtra("intent_dns_dnstt"));
        assertEquals("127.0.0.1", plugin.getStringExtra("intent_server_dnstt"));
        assertEquals(sshPort(), plugin.getStringExtra("intent_serverport_dnstt"));

        stop();
        // The last intent sent after stopping carries the stop flag set to "true".
        assertEquals("true", host.foreign.get(host.foreign.size() - 1).getStringExtra("intent_stop_dnstt"));
    }

    @Test
    public void wrongPasswordFailsAndTheNextPollStopsTheService() throws Exception {
        // a restart by the system after it killed the service brings no intent
        assertEquals(Service.START_STICKY, host.service(SSHCoreService.class).onStartCommand(null, Service.START_FLAG_RETRY, 1));
        host.sendcore(Host.nrixstart(2, 1, "", "", "", "", "", "localhost", sshPort(), "", "user", "wrong", ""));
        assertTrue(MainActivity.logText, host.await(() -> statuses.contains("Autenticação falhou"), 20000));
        assertTrue(MainActivity.logText, MainActivity.logText.contains("Não é possível autenticar"));
        assertTrue(host.await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 5000));
        // The status is forced to CONECTADO so that the gtt poll finds the service not connected,
        // resets the status to DESCONECTADO and starts SSHCoreService with a STOP action, recorded
        // in host.started after the earlier entries.
        MainActivity.status = "CONECTADO";
        int before = host.started.size();

        host.sendcore("gtt");
        assertEquals("DESCONECTADO", MainActivity.status);
        assertEquals("STOP", host.started.get(before).getAction());
        assertEquals(SSHCoreService.class.getName(), host.started.get(before).getComponent().getClassName());
    }
}
