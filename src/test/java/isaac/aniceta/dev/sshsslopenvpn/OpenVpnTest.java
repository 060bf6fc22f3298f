/*
 * Drives the app's OpenVPN path under Robolectric, from the page's command line to the
 * OpenVPNService engine. Loopback servers act as the remote end and the HTTP proxy. Each test
 * clears the static MainActivity.logText, builds a fresh Host, sends lines made by connect and
 * waits on the status view, the static OreoService flags and the engine's state. The tests check
 * the generated profile text, the proxy's CONNECT line, stopping and restarting from the start
 * button, a refused connection, and autostart by a profile name carried in the intent.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import isaac.aniceta.dev.sshsslopenvpn.service.OreoService;

import java.net.ServerSocket;

import net.openvpn.openvpn.OpenVPNService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import svpn.tech.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class OpenVpnTest {

    private Host host;

    @Before
    public void setUp() throws Exception {
        // logText is static and outlives earlier tests, so it is cleared before the Host is built
        // and the contains checks see only this test's log.
        MainActivity.logText = "";
        host = new Host();
    }

    private String status() {
        return ((TextView) host.activity.findViewById(R.id.status)).getText().toString();
    }

    private OpenVPNService engine() {
        return host.service(OpenVPNService.class);
    }

    private String connect(int tunMod, String proxyPort, String tcpPort) {
        return Host.nrixstart(0, tunMod, "", "", "CONNECT [host_port] [protocol][crlf][crlf]", proxyPort.isEmpty() ? "" : "127.0.0.1",
                proxyPort, "localhost", "22", tcpPort, "user", "secret", "<ca>CERT</ca>");
    }

    /**
     * Waits up to 10 s for OreoService to report connected and for the status view to read
     * "Conectado", printing the log on failure, then checks the start, tunnel-type and connected
     * log lines and the visible stop button.
     */
    private void assertConnects() throws Exception {
        assertTrue(MainActivity.logText, host.await(() -> OreoService.connected && status().equals("Conectado"), 10000));
        assertTrue(MainActivity.logText.contains("[START] Serviço Iniciado"));
        assertTrue(MainActivity.logText.contains("Tunnel Type ➔ OpenVPN"));
        assertTrue(MainActivity.logText.contains("Conectado"));
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.stop).getVisibility());
    }

    /**
     * With tunnel mode 0 the profile uses TCP, takes its remote port from tcpPort, adds an
     * http-proxy line and keeps the payload as a # comment line, and the proxy sees a CONNECT to
     * localhost at the echo port.
     */
    @Test
    public void tcpModeConnectsThroughTheProxyAndStops() throws Exception {
        try (Loopback remote = Loopback.echo(); Loopback proxy = Loopback.proxy()) {
            host.sendcore(connect(0, String.valueOf(proxy.port()), String.valueOf(remote.port())));
            assertConnects();
            OpenVPNService.Profile profile = engine().get_current_profile();
            assertEquals("OPEN", profile.get_name());
            assertEquals("client\ndev tun\nproto tcp\nremote localhost " + remote.port() + "\nhttp-proxy 127.0.0.1 " + proxy.port()
                    + "\n# payload CONNECT [host_port] [protocol][crlf][crlf]\nauth-user-pass\n<ca>CERT</ca>\n", profile.content);
            assertEquals("user", profile.username);
            assertEquals("secret", profile.password);
            // The trailing space after the port leaves the protocol token after it unchecked.
            assertTrue(proxy.seen.get(0).startsWith("CONNECT localhost:" + remote.port() + " "));

            host.sendcore("nrlixstop");
            assertTrue(host.await(() -> !engine().is_active(), 10000));
            assertFalse(OreoService.serviceRunning);
            assertFalse(OreoService.connected);
            assertEquals("DESCONECTADO", status());

            // the start button, with the VPN already allowed and automatic logs set
            MainApplication.getPreferences().edit().putBoolean("auto_logs_key", true).commit();
            host.activity.findViewById(R.id.start).performClick();
            assertConnects();
        }
    }

    @Test
    public void udpModeBuildsAUdpProfile() throws Exception {
        // Tunnel mode 2 yields a UDP profile with remote port 1194 and no http-proxy line,
        // ignoring the proxy and TCP ports given; nothing listens on those ports because only the
        // profile text is read.
        host.sendcore(connect(2, "9", "1"));
        host.await(() -> engine().get_current_profile() != null, 10000);
        // The await result is not asserted; if no profile appears in time, this line fails with a
        // NullPointerException.
        String profile = engine().get_current_profile().content;
        assertTrue(profile, profile.startsWith("client\ndev tun\nproto udp\nremote localhost 1194\nauth-user-pass\n"));
    }

    @Test
    public void nothingListeningFails() throws Exception {
        int closed;
        // The port is bound and closed at once, so it is known to be free and nothing listens on
        // it.
        try (ServerSocket socket = Loopback.listen(0)) {
            closed = socket.getLocalPort();
        }
        host.sendcore(connect(0, "", String.valueOf(closed)));
        assertTrue(host.await(() -> status().startsWith("Falha: "), 10000));
        assertTrue(MainActivity.logText, MainActivity.logText.contains("<b>Falha:</b> "));
        assertFalse(OreoService.serviceRunning);
        assertEquals(View.VISIBLE, host.activity.findViewById(R.id.start).getVisibility());

        // a proxy's answer in a line of another form
        OpenVPNService.LogMsg reply = new OpenVPNService.LogMsg();
        reply.line = "FROM PROXY: HTTP/1.1 403 Forbidden\n";
        host.activity.log(reply);
        assertTrue(MainActivity.logText, MainActivity.logText.endsWith("<b> HTTP/1.1 403 Forbidden</b>"));
    }

    @Test
    public void autostartConnectsAHeldProfileAndRejectsAnUnknownOne() throws Exception {
        // The echo server is closed before the unknown-profile case, which needs no server.
        try (Loopback remote = Loopback.echo()) {
            host.sendcore(connect(0, "", String.valueOf(remote.port())));
            assertConnects();
            host.sendcore("nrlixstop");
            assertTrue(host.await(() -> !engine().is_active(), 10000));

            // "OPEN" is the name the first connection gave its profile, so autostart finds it and
            // connects again.
            restartWith("OPEN");
            assertConnects();
            host.sendcore("nrlixstop");
            assertTrue(host.await(() -> !engine().is_active(), 10000));
        }
        restartWith("nope");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // An unknown name shows the profile_not_found dialog, and the extra is gone from the
        // activity's intent afterwards.
        assertEquals(host.activity.getString(R.string.profile_not_found), shadowOf(dialog).getTitle().toString());
        assertNull(host.activity.getIntent().getStringExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME"));
    }

    private void restartWith(String profile) throws Exception {
        // Delivers a new intent carrying the autostart extra, then cycles the activity through
        // pause, stop, restart, start and resume so its start-up path reads the extra before
        // host.pump is called.
        host.controller.newIntent(new Intent().putExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME", profile));
        host.controller.pause().stop().restart().start().resume();
        host.pump();
    }
}
