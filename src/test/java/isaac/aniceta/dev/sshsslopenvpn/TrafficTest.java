package isaac.aniceta.dev.sshsslopenvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import isaac.aniceta.dev.sshsslopenvpn.service.OreoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class TrafficTest {

    private long startsOfOreo(Host host, String action) {
        return host.started.stream().filter(i -> OreoService.class.getName().equals(i.getComponent().getClassName())
                && action.equals(i.getAction())).count();
    }

    @Test
    public void lostNetworkStopsOpenVpnAndItsReturnRestartsItOnce() throws Exception {
        try (Loopback remote = Loopback.echo()) {
            Host host = new Host();
            host.sendcore(Host.nrixstart(0, 0, "", "", "", "", "", "localhost", "22", String.valueOf(remote.port()), "user", "secret", ""));
            assertTrue(host.await(() -> OreoService.connected, 10000));
            ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity.getActiveNetworkInfo();

            shadowOf(connectivity).setActiveNetworkInfo(null);
            host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            host.pump();
            assertEquals(1, startsOfOreo(host, "STOP"));
            NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals("aguardando rede ultilizável",
                    shadowOf(notifications).getNotification(160122).extras.getString("android.text"));

            shadowOf(connectivity).setActiveNetworkInfo(network);
            host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            host.pump();
            host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            host.pump();
            assertEquals(2, startsOfOreo(host, "START"));
            assertTrue(host.await(() -> OreoService.connected, 10000));
        }
    }
}
