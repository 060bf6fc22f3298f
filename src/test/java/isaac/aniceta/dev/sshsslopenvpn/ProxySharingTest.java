/*
 * Exercises proxy sharing under Robolectric. The hostshare command opens ProxySettings, whose
 * first child view shows the proxy address and whose second child stops the proxy. A raw HTTP
 * request sent to ProxySettings.PORT must reach a Loopback web server with its absolute URL turned
 * into a path, and after stopping, the port must become free. A second test checks that the
 * action_phone item stays checked when the options menu is rebuilt.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.TextView;

import com.atlantus.betatest.Atlantus_6nPD_beta.NetworkState;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import me.dawson.proxyserver.ui.ProxySettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import svpn.tech.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class ProxySharingTest {

    @Test
    public void hostshareOpensTheScreenWhoseProxyCarriesRequests() throws Exception {
        Host host = new Host();
        host.sendcore("hostshare");
        assertTrue(host.await(() -> !host.screens.isEmpty(), 5000));
        ProxySettings screen = (ProxySettings) host.screens.get(0);
        // The layout's children are read by index: 0 is the address text and 1 is the stop control
        // clicked later.
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        TextView address = (TextView) layout.getChildAt(0);
        String ip = NetworkState.getLocalIp();
        // When no local IP is found, the expected address falls back to 127.0.0.1.
        assertEquals("Proxy: " + (ip == null ? "127.0.0.1" : ip) + ":" + ProxySettings.PORT, address.getText().toString());

        try (Loopback web = Loopback.web(); Socket socket = new Socket("127.0.0.1", ProxySettings.PORT)) {
            // A read timeout makes the test fail, not hang, if the proxy never closes the
            // connection.
            socket.setSoTimeout(10000);
            socket.getOutputStream().write(("GET http://127.0.0.1:" + web.port() + "/page?x=1 HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            InputStream in = socket.getInputStream();
            // Reads to end of stream; this ends because the web server closes after its body and
            // the proxy passes that close on.
            for (int c; (c = in.read()) != -1; ) {
                answer.write(c);
            }
            assertTrue(answer.toString("ISO-8859-1"), answer.toString("ISO-8859-1").endsWith("\r\n\r\nhello"));
            // The request arrives at the server in origin form: the scheme and host are stripped
            // and only the path and query remain.
            assertEquals("GET /page?x=1 HTTP/1.0\r\n\r\n", web.seen.get(0));
        }

        layout.getChildAt(1).performClick();
        assertEquals("Proxy parado", address.getText().toString());
        // Polled, since the listener may close a little after the status text changes.
        assertTrue(host.await(() -> Loopback.free(ProxySettings.PORT), 5000));
    }

    @Test
    public void theSharingOptionKeepsItsCheckAcrossMenus() throws Exception {
        Host host = new Host();
        // Selecting the item first; a menu created afterwards must show the same checked state.
        host.activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_phone));
        RoboMenu menu = new RoboMenu(host.activity);
        host.activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_phone).isChecked());
    }
}
