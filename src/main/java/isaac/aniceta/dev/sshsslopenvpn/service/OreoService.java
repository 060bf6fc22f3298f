/*
 * Drives the OpenVPN engine from the app's settings. onCreate binds to OpenVPNService and, once
 * bound, attaches this service as its event receiver. onStartCommand sends the engine a connect
 * intent carrying a profile built from the settings, or a disconnect intent. event() turns the
 * engine's connected and core-inactive messages into the static flags and a report to the one
 * registered StatusListener. The flags and the listener are static and shared with the activity,
 * so they outlive any single service instance.
 */
package isaac.aniceta.dev.sshsslopenvpn.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.atlantus.betatest.Atlantus_D7Vk_beta.AppLog;
import com.atlantus.betatest.Atlantus_pBoz_beta.StatusListener;

import isaac.aniceta.dev.sshsslopenvpn.MainApplication;

import net.openvpn.openvpn.OpenVPNService;

import svpn.tech.R;

/**
 * The OpenVPN modes (VPNTunMod 0: TCP, with the HTTP proxy when one is set; 2: UDP). START builds
 * a profile from the saved settings and hands it to OpenVPNService; STOP disconnects. The
 * engine's events set the flags and reach the activity through onStatus(String, Boolean).
 */
public class OreoService extends Service implements OpenVPNService.EventReceiver {

    /** Running: from START until STOP or a failure. */
    public static boolean serviceRunning;
    /** Connected. */
    public static boolean connected;

    /**
     * Static, so one listener serves every instance; while it is null nobody is told, and report
     * checks for that.
     */
    private static StatusListener listener;

    private SharedPreferences prefs;
    private OpenVPNService engine;

    /**
     * engine stays null until the bind completes, so engine events can arrive only after
     * onServiceConnected has attached this receiver.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            engine = ((OpenVPNService.LocalBinder) binder).getService();
            engine.client_attach(OreoService.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            engine = null;
        }
    };

    /** Registers the activity that is told of each state. */
    public static void setStatusListener(StatusListener activity) {
        listener = activity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = MainApplication.getPreferences();
        // BIND_AUTO_CREATE creates the engine service if needed; the bind completes later and
        // asynchronously.
        bindService(new Intent(this, OpenVPNService.class), connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Detaching first stops engine events from reaching a destroyed service; engine is null
        // when the bind never completed.
        if (engine != null) {
            engine.client_detach(this);
        }
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Intent engineIntent = new Intent(this, OpenVPNService.class);
        if ("START".equals(intent.getAction())) {
            // The flags are set before the engine is asked to connect, so the engine's early
            // events pass the serviceRunning check in event().
            serviceRunning = true;
            connected = false;
            // The profile text and credentials travel to the engine as extras; NetworkName
            // defaults to "OPEN" when unset.
            startService(engineIntent.setAction(OpenVPNService.ACTION_CONNECT)
                    .putExtra(OpenVPNService.EXTRA_NAME, prefs.getString("NetworkName", "OPEN"))
                    .putExtra(OpenVPNService.EXTRA_CONTENT, buildProfile())
                    .putExtra(OpenVPNService.EXTRA_USERNAME, prefs.getString("UserPin", ""))
                    .putExtra(OpenVPNService.EXTRA_PASSWORD, prefs.getString("Password", "")));
            report("Conectando...", false);
        } else if ("STOP".equals(intent.getAction())) {
            startService(engineIntent.setAction(OpenVPNService.ACTION_DISCONNECT));
            // serviceRunning is cleared right after the disconnect request, so any events the
            // engine still sends are dropped by event().
            serviceRunning = false;
            connected = false;
            report("DESCONECTADO", false);
            // stopSelf leads to onDestroy, which detaches from the engine and unbinds it.
            stopSelf();
        }
        // START_NOT_STICKY means the system does not restart this service after killing it, so
        // commands arrive only from callers.
        return START_NOT_STICKY;
    }

    /** The profile of the saved settings, for the mode VPNTunMod gives. */
    String buildProfile() {
        // VPNTunMod 2 means UDP; any other value builds a TCP profile.
        boolean udp = prefs.getInt("VPNTunMod", 0) == 2;
        // The TCP port depends on VPNMod: 1 uses OpenVpnSSLPort and anything else OpenVpnTCPPort.
        // Example: VPNTunMod 0, VPNMod 1, OpenVpnSSLPort "443" and ServerHost "vpn.example.com"
        // give "proto tcp" and "remote vpn.example.com 443".
        String port = udp ? prefs.getString("OpenVpnUDPPort", "")
                : prefs.getString(prefs.getInt("VPNMod", 0) == 1 ? "OpenVpnSSLPort" : "OpenVpnTCPPort", "");
        StringBuilder profile = new StringBuilder("client\ndev tun\nproto " + (udp ? "udp" : "tcp") + "\n");
        profile.append("remote ").append(prefs.getString("ServerHost", "")).append(' ').append(port).append('\n');
        // The http-proxy line is added only for TCP and only when ServerProxy is set; the payload
        // is written on a line starting with "#", which profile syntax treats as a comment.
        if (!udp && !prefs.getString("ServerProxy", "").isEmpty()) {
            profile.append("http-proxy ").append(prefs.getString("ServerProxy", "")).append(' ')
                    .append(prefs.getString("SquidPort", "")).append('\n');
            profile.append("# payload ").append(prefs.getString("Payload", "")).append('\n');
        }
        // ConfigCertOvpn is appended unchanged, so it must itself be valid profile text.
        profile.append("auth-user-pass\n").append(prefs.getString("ConfigCertOvpn", "")).append('\n');
        return profile.toString();
    }

    @Override
    public void event(OpenVPNService.EventMsg ev) {
        // Events after STOP or a failure are dropped, so a late engine message cannot turn the
        // flags back on.
        if (!serviceRunning) {
            return;
        }
        if (ev.res_id == R.string.connected) {
            connected = true;
            report("Conectado", true);
        } else if (ev.res_id == R.string.core_thread_inactive && !ev.info.isEmpty()) {
            serviceRunning = false;
            connected = false;
            AppLog.log("<b>Falha:</b> " + ev.info);
            report("Falha: " + ev.info, false);
        }
    }

    @Override
    public void log(OpenVPNService.LogMsg lm) {
    }

    private void report(String state, boolean connected) {
        if (listener != null) {
            listener.onStatus(state, connected);
        }
    }
}
