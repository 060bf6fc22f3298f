package isaac.aniceta.dev.sshsslopenvpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class StartTest {

    @Test
    public void launcherStartsTheActivityWithItsPage() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Host host = AppLauncher.launch(null, new PrintStream(printed, true, "UTF-8"));

        String out = printed.toString("UTF-8");
        assertTrue(out, out.contains("[start] activity created: isaac.aniceta.dev.sshsslopenvpn.MainActivity"));
        assertTrue(out, out.contains("[start] page: file:///android_asset/むl.html?s"));
        assertTrue(shadowOf(host.page()).getJavascriptInterface("JSInterface") instanceof MainActivity.WebAppInterface);
        try (InputStream page = host.activity.getAssets().open("むl.html")) {
            assertTrue(page.read() != -1);
        }
        assertEquals("DESCONECTADO", MainActivity.status);
    }

    @Test
    public void pageCommandsChangeSettingsAndAnswerThePage() throws Exception {
        Host host = AppLauncher.launch(null, new PrintStream(new ByteArrayOutputStream(), true, "UTF-8"));
        PageShadow.loaded.clear();
        host.sendcore("setkeepvpn");
        host.sendcore("setipv6");
        host.sendcore("setipv6");
        host.sendcore("fakeinitialize");
        host.sendcore("forcestatus########CONECTADO");
        assertEquals(Arrays.asList("javascript:keepvpnview('true')", "javascript:ipv6view('true')", "javascript:ipv6view('false')",
                "javascript:stt('CONECTANDO');"), PageShadow.loaded);
        assertTrue(MainApplication.getPreferences().getBoolean("keep_vpn", false));
        assertEquals("CONECTADO", MainActivity.status);

        MainActivity.logText = "linha";
        host.sendcore("resetlog");
        assertEquals("", MainActivity.logText);
        host.sendcore("devicenotification########Limite atingido");
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Limite atingido", shadowOf(notifications).getNotification(594).extras.getString("android.text"));
    }
}
