/*
 * Runs a background service that keeps a WebSocket session open with a server, listens for screen,
 * airplane-mode, connectivity and power-save broadcasts, and stops or restarts the VPN in
 * OreoService as the network comes and goes. Shared preferences carry state between these paths:
 * "VPNTunMod" and "open3" gate every VPN action, setStopedVPNMode stores "open"="on" and
 * "stop"="true" when the network is lost, then updateNotification sees "stop" and calls
 * startWhenReady, which sees "open" and sends START. The static session fields feed every message
 * the socket sends. onCreate must run first, because it sets prefs, the builders, the managers and
 * the static handler that the other methods use.
 */
package speedo;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.atlantus.betatest.Atlantus_6nPD_beta.NetworkState;

import isaac.aniceta.dev.sshsslopenvpn.MainApplication;
import isaac.aniceta.dev.sshsslopenvpn.service.OreoService;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;

import svpn.tech.R;

import tech.gusavila92.websocketclient.WebSocketClient;

public class TrafficService extends Service {

    /**
     * Session values are read each time a socket message is built, so a change between sends takes
     * effect on the next send. username also forms the first label of the socket host name.
     */
    public static String deviceKey = "";
    public static String sessionToken = "";
    public static String validity = "";
    public static String username = "";
    /**
     * Holds the latest "Expira" or "reached" text received while a VPN interface was up.
     */
    public static String lastMessage = "";
    /**
     * Set to true once the screen receiver has reconnected the socket with a non-empty username,
     * so that reconnect happens only once.
     */
    public static boolean sessionStarted;
    /**
     * Static so that hideNotification and onDestroy share the instance set in onCreate.
     * showNotificationVPN also reassigns it.
     */
    private static NotificationManager notificationManager;
    private WebSocketClient webSocket;
    private static Notification.Builder notificationBuilder;
    private static ConnectivityManager connectivityManager;
    private static WifiManager wifiManager;
    private static TelephonyManager telephonyManager;
    /**
     * Static because the nested handler reposts through this same instance to keep its
     * once-a-second loop going.
     */
    private static NotificationHandler notificationHandler;
    private final IBinder binder = new LocalBinder();
    private BroadcastReceiver screenReceiver;
    private SharedPreferences prefs;
    private final BroadcastReceiver powerReceiver = new PowerReceiver();
    private Notification.Builder vpnNotificationBuilder;


    /**
     * For VPNTunMod 0 or 2 with "open3" equal to "open3", shows the offline foreground
     * notification, asks OreoService to stop, and stores "open"="on" so startWhenReady knows a
     * restart is due. Any other mode or "open3" value leaves everything unchanged.
     */
    private void setStoppedVPN() {

        try {

            if (prefs.getInt("VPNTunMod", 0) == 0) {
                if (prefs.getString("open3", "").equals("open3")) {
                    showNotificationVPN();
                    stopOreoService();
                    // commit writes synchronously, unlike the apply used in onCreate.
                    prefs.edit().putString("open", "on").commit();
                }
            } else if (prefs.getInt("VPNTunMod", 0) == 2) {
                if (prefs.getString("open3", "").equals("open3")) {
                    showNotificationVPN();
                    stopOreoService();
                    prefs.edit().putString("open", "on").commit();
                }
            }

        } catch (Exception e) {
            // Any exception above only sets the interrupt flag on the current thread, and the
            // remaining steps are skipped.
            Thread.currentThread().interrupt();
        }

    }

    /**
     * Stops the VPN as above and also marks "stop"="true", which updateNotification checks on the
     * next connected broadcast before calling startWhenReady. "stop" is written even when
     * setStoppedVPN did nothing.
     */
    private void setStopedVPNMode() {
        setStoppedVPN();
        prefs.edit().putString("stop", "true").commit();

    }

    private void getLog(String content) {
        com.atlantus.betatest.Atlantus_D7Vk_beta.AppLog.log(content);
    }

    /**
     * Restarts the VPN for mode 2. It waits 2 seconds on the calling thread, removes the offline
     * notification and the foreground state, then sends START to OreoService. Nothing happens
     * unless VPNTunMod is 2 and "open3" is "open3".
     */
    private void startVpnServiceMode2() {
        Intent intent = new Intent(this, OreoService.class);
        if (prefs.getInt("VPNTunMod", 0) == 2) {
            if (prefs.getString("open3", "").equals("open3")) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    // An interrupt cuts the wait short, but the start still goes ahead and the
                    // interrupt flag is restored.
                    Thread.currentThread().interrupt();
                }
                stopVPNAlert();
                intent.setAction("START");
                startService(intent);
            }
        }

    }

    /**
     * Cancels the offline notification by the same id, 160122, that showNotificationVPN posts and
     * passes to startForeground, then takes the service out of the foreground and removes its
     * notification.
     */
    private void stopVPNAlert() {
        NotificationManager notificationManager;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(160122);
        stopForeground(true);


    }

    private void stopOreoService() {
        // STOP is sent only while OreoService.serviceRunning is true.
        if (OreoService.serviceRunning) {
            Intent intent = new Intent(this, OreoService.class);
            intent.setAction("STOP");
            startService(intent);
        }
    }


    /**
     * Builds a client for the host formed from username and connects. Each open sends the
     * newvalidity message, which joins deviceKey, sessionToken and validity with "######" after
     * the fixed "0|0|0|0|" prefix. For example, deviceKey "k", token "t" and validity "v" give
     * "0|0|0|0|newvalidity######k######t######v".
     */
    private void connectWebSocket() {

        URI uri;
        try {
            Log.i("WebSocket", "返 sssSession is starting" + username);

            uri = new URI("wss://" + username + ".relay.example:4643/");
        } catch (URISyntaxException e) {
            Log.i("WebSocket", "返 erro " + e);

            // A malformed URI leaves webSocket unchanged, so it may still be null or the previous
            // client.
            return;
        }

        webSocket = new WebSocketClient(uri) {

            @Override
            public void onTextReceived(String message) {
                Log.i("WebSocket", "返 Message received " + message);

                // Server messages are only handled while a VPN interface is up
                if (isVpnInterfaceUp()) {


                    // Keywords are checked in order, so a message containing both "Expira" and
                    // "reached" is handled as "Expira". Text matching none of them is ignored.
                    if (message.contains("Expira")) {


                        lastMessage = message;

                        // showNotification uses the Builder constructor that takes a channel id,
                        // which exists from API 26.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            showNotification(message);
                        }

                    } else if (message.contains("reached")) {
                        lastMessage = message;
                    } else if (message.contains("retryvalidity")) {
                        // Sends the same newvalidity message again when the server asks for it.
                        // The trailing empty string adds nothing.
                        webSocket.send("0|0|0|0|newvalidity######" + deviceKey + "######" + sessionToken + "######" + validity + "");

                    } else if (message.contains("isAlive")) {
                        // Answers the server's liveness probe with a newaddonline message that
                        // carries the same three fields.
                        webSocket.send("0|0|0|0|newaddonline######" + deviceKey + "######" + sessionToken + "######" + validity + "");

                    }

                }

            }

            @Override
            public void onOpen() {
                Log.i("WebSocket", "返 " + username + " Session is starting " + sessionToken);

                webSocket.send("0|0|0|0|newvalidity######" + deviceKey + "######" + sessionToken + "######" + validity);
            }


            @Override
            public void onCloseReceived() {
                Log.i("WebSocket", "返 Closed ");
                System.out.println("onCloseReceived");
            }

            @Override
            public void onBinaryReceived(byte[] data) {

            }

            @Override
            public void onPingReceived(byte[] data) {

            }

            @Override
            public void onPongReceived(byte[] data) {

            }

            @Override
            public void onException(Exception e) {
                System.out.println(e.getMessage());
            }

        };


        // The connect timeout is 3300 ms and the read timeout 990000 ms (16.5 minutes). After a
        // drop, the client waits 900 ms before reconnecting automatically.
        webSocket.setConnectTimeout(3300);
        webSocket.setReadTimeout(990000);
        webSocket.enableAutomaticReconnection(900L);
        webSocket.connect();
    }

    /**
     * Posts message under id 594 on channel "001122". The big-text style shows long text in full,
     * and the notification is not ongoing and alerts only once. Any failure is shown as a long
     * toast instead.
     */
    private void showNotification(String message) {
        try {

            Context context = getApplicationContext();
            NotificationManager mNotificationManager = (NotificationManager) context
                    .getSystemService(NOTIFICATION_SERVICE);

            Notification.BigTextStyle bigText = new Notification.BigTextStyle();
            bigText.bigText(message);

            Notification n = new Notification.Builder(context, "001122")
                    .setSmallIcon(R.drawable.ic_show)
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_atlantus))
                    .setContentTitle("Obrigado por usar o " + getString(R.string.app_name))
                    .setContentText(message)
                    .setAutoCancel(false)
                    .setStyle(bigText)
                    .setOnlyAlertOnce(true)
                    .setOngoing(false)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setSound(null).build();

            // The channel is created before notify. Creating an existing channel id again does not
            // add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "001122";
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "datachannel", NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableVibration(false);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }

            mNotificationManager.notify(594, n);

        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "" + e, Toast.LENGTH_LONG).show();
        }


    }

    /**
     * Same steps as startVpnServiceMode2, but only for VPNTunMod 0.
     */
    private void startVpnServiceMode0() {
        Intent intent = new Intent(this, OreoService.class);
        if (prefs.getInt("VPNTunMod", 0) == 0) {
            if (prefs.getString("open3", "").equals("open3")) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }

                stopVPNAlert();
                intent.setAction("START");
                startService(intent);
            }
        }

    }


    /**
     * Posts an ongoing notification with a chronometer, titled with the app name and the stored
     * "NetworkName", and puts the service in the foreground with it under id 160122, the id that
     * stopVPNAlert cancels. A failure only sets the interrupt flag.
     */
    private void showNotificationVPN() {
        try {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


            vpnNotificationBuilder = new Notification.Builder(this);
            vpnNotificationBuilder.setContentTitle(getString(R.string.app_name) + " - " + prefs.getString("NetworkName", ""));
            vpnNotificationBuilder.setContentText("aguardando rede ultilizável");
            vpnNotificationBuilder.setAutoCancel(false);
            vpnNotificationBuilder.setUsesChronometer(true);
            vpnNotificationBuilder.setOnlyAlertOnce(false);
            vpnNotificationBuilder.setOngoing(true);
            vpnNotificationBuilder.setPriority(Notification.PRIORITY_MAX);
            // Both branches use the same icon. API 23 and above also set a transparent accent
            // color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                vpnNotificationBuilder.setSmallIcon(R.drawable.ic_stat_vpn_offline);
                vpnNotificationBuilder.setColor(Color.TRANSPARENT);

            } else {
                vpnNotificationBuilder.setSmallIcon(R.drawable.ic_stat_vpn_offline);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "160122";
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_ID, NotificationManager.IMPORTANCE_DEFAULT);
                notificationChannel.enableVibration(false);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            NotificationHelper.setChannel(vpnNotificationBuilder);

            Notification notification = vpnNotificationBuilder.getNotification();
            notificationManager.notify(160122, notification);
            startForeground(160122, notification);
        } catch (Exception e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Blocks the calling thread, polling hasNetwork once a second and logging each wait, until an
     * active network exists. An interrupt returns without starting anything. Then, if
     * NetworkState.isUsable agrees, "open3" is "open3" and "open" is "on", it starts the VPN for
     * mode 0 or 2 and sets "open" to "off" so the restart is not repeated.
     */
    public void startWhenReady() {
        while (!hasNetwork()) {
            getLog("aguardando sinal de rede...");
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                return;
            }
        }
        try {
            if (NetworkState.isUsable(TrafficService.this)) {


                if (prefs.getString("open3", "").equals("open3")) {

                    if (prefs.getInt("VPNTunMod", 0) == 0) {
                        if (prefs.getString("open", "").equals("on")) {
                            startVpnServiceMode0();
                            prefs.edit().putString("open", "off").commit();
                        }
                    }

                    // Mode 2 clears "open" before its 2-second start, while mode 0 clears it
                    // after. Either way "open" ends as "off". Because the two ifs are separate,
                    // each one reads the mode afresh.
                    if (prefs.getInt("VPNTunMod", 0) == 2) {
                        if (prefs.getString("open", "").equals("on")) {
                            prefs.edit().putString("open", "off").commit();
                            startVpnServiceMode2();
                        }
                    }

                }

            } else {
                getLog("Aguardando rede utilizavel...");

            }
        } catch (Exception e) {


            // Any exception from the usability check or the start path is logged and swallowed.
            getLog("Desconectado");
        }
    }


    /**
     * Walks the network interfaces and returns true as soon as the remembered name contains "tun",
     * "ppp" or "pptp". It returns false when none match or when the interface list cannot be read.
     */
    public boolean isVpnInterfaceUp() {
        try {
            // Keeps the last name of an interface that was up
            String interfaceName = "";
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {

                if (networkInterface.isUp())
                    interfaceName = networkInterface.getName();

                Log.d("DEBUG", "IFACE NAME: " + interfaceName);

                if (interfaceName.contains("tun") || interfaceName.contains("ppp") || interfaceName.contains("pptp")) {
                    return true;
                }

            }

        } catch (SocketException e) {
            e.printStackTrace();
        }

        return false;
    }



    /**
     * Cancels notification id 8000 and stops the handler loop by dropping its pending what=1
     * message. onCreate must have run first, since it sets both static fields used here.
     */
    public void hideNotification() {
        Log.d("HardwareService", "ocultandocnotificacao");
        notificationManager.cancel(8000);

        notificationHandler.removeMessages(1);
    }

    /**
     * Sets lock-screen visibility on the shared builder: public when enabled, secret otherwise.
     * Below API 21 nothing changes.
     */
    @SuppressLint("WrongConstant")
    public void setNotificationVisibility(Boolean enabled) {
        if (enabled) {
            // setVisibility exists from API 21.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return;
            notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
                return;
            notificationBuilder.setVisibility(Notification.VISIBILITY_SECRET);
        }
    }

    private String networkStatus = null;

    /**
     * Returns true unless there is no active network at all; this method does not check whether it
     * is connected or connecting. The first failure records "falhou" in networkStatus, and nothing
     * in this class resets it.
     */
    public boolean hasNetwork() {
        boolean hasInternet = true;
        ConnectivityManager manager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (manager.getActiveNetworkInfo() == null) {
            hasInternet = false;

            if (networkStatus == null)
                networkStatus = "falhou";

        }
        return hasInternet;
    }

    /**
     * Returns the same LocalBinder to every client, which gives in-process callers the service
     * instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }


    @SuppressLint("WrongConstant")
    @Override
    public void onCreate() {
        Log.i("HardwareService", "CRIANDO O SERVICO");
        super.onCreate();
        // prefs must be set first, because every later method and both receivers read it.
        prefs = MainApplication.getPreferences();


        // apply updates the in-memory values at once, so the "enabled" check below reads true and
        // starts the handler loop.
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("ativado", "on");
        editor.putBoolean("enabled", true);
        editor.putBoolean("lockscreen", true);
        editor.apply();

        // The socket connects here with whatever username holds at creation. The screen receiver
        // reconnects later once a name is set.
        connectWebSocket();

        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping the notification opens the system data usage settings
        Intent notificationIntent = new Intent();
        notificationIntent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        notificationBuilder = new Notification.Builder(this);
        notificationBuilder.setColor(Color.rgb(244, 67, 54));
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setOngoing(true);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setPriority(Integer.MAX_VALUE);
        notificationBuilder.setCategory("service");
        setNotificationVisibility(prefs.getBoolean("lockscreen", true));


        NotificationHelper.setChannel(notificationBuilder);

        Log.d("HardwareService", "Setting up the service manager and the broadcast receiver");
        // Static managers that updateNotification reads when a broadcast arrives.
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // The handler is built on the thread running onCreate, which is the main thread for a
        // service, so its once-a-second messages run there.
        notificationHandler = new NotificationHandler(getApplicationContext());

        if (prefs.getBoolean("enabled", true)) {
            Log.d("HardwareService", "Screen on; showing the notification");
            notificationHandler.sendEmptyMessage(1);
        }

        // Handles screen, airplane-mode and connectivity broadcasts. Its first step reconnects the
        // socket once, when username is set: the old client is closed, 200 ms pass, then
        // connectWebSocket replaces it.
        screenReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {


                // Reconnect the session socket once a user name is known
                if (!sessionStarted && !username.equals("")) {
                    sessionStarted = true;
                    webSocket.close();
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException ignored) {
                    }
                    connectWebSocket();
                }


                // The per-event handling below runs only when "ativado" is not "on". With "on",
                // which onCreate writes, every event just hides notification 8000 and stops the
                // handler loop.
                if (!prefs.getString("ativado", "").equals("on")) {
                    if (intent.getAction().equalsIgnoreCase("android.intent.action.SCREEN_OFF")) {
                        Log.d("TrafficService", "Screen off; notificacao oculta");
                    } else if (intent.getAction().equalsIgnoreCase("android.intent.action.SCREEN_ON")) {
                        Log.d("TrafficService", "Screen on; notificacao ativa");

                    } else if (intent.getAction().equalsIgnoreCase("android.intent.action.AIRPLANE_MODE")) {
                        // When airplane mode turns on, dropping and then resending message 1
                        // restarts the handler loop at once instead of after the pending second.
                        if (intent.getBooleanExtra("state", false)) {
                            Log.d("TrafficService", "Modo aviao, ocultando notificacao");
                            notificationHandler.removeMessages(1);
                            notificationHandler.sendEmptyMessage(1);
                        } else {
                            Log.d("TrafficService", "Modo aviao mostrando notificacao");
                            updateNotification();
                        }
                    } else {
                        Log.d("TrafficService", "Connectivity change; atualizando notificacao");
                        updateNotification();
                    }
                } else {

                    hideNotification();
                }


            }
        };

        // The system delivers screen on and screen off only to receivers registered at runtime
        // like this one.
        IntentFilter filter = new IntentFilter();

        filter.addAction("android.intent.action.SCREEN_ON");
        filter.addAction("android.intent.action.SCREEN_OFF");
        filter.addAction("android.intent.action.AIRPLANE_MODE");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");

        registerReceiver(screenReceiver, filter);

        // The power-save action exists from API 21, so the receiver is registered only on those
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            IntentFilter powerSaveFilter = new IntentFilter();
            powerSaveFilter.addAction("android.os.action.POWER_SAVE_MODE_CHANGED");
            registerReceiver(powerReceiver, powerSaveFilter);
        }
    }

    /**
     * Undoes onCreate: unregisters the receivers, stops the handler loop, removes both
     * notifications and the foreground state, and closes the socket if one was created.
     */
    @Override
    public void onDestroy() {
        Log.d("HardwareService", "Parando servico");
        unregisterReceiver(screenReceiver);
        unregisterReceiver(powerReceiver);
        notificationHandler.removeMessages(1);
        notificationManager.cancel(8000);
        stopVPNAlert();
        if (webSocket != null) {
            webSocket.close();
        }


    }

    /**
     * Lets a bound client in the same process call the service's public methods directly.
     */
    public class LocalBinder extends Binder {
        public TrafficService getService() {
            return TrafficService.this;
        }

    }

    /**
     * Runs a self-rescheduling loop on message what=1. Each time it is handled, it posts the next
     * one a second later through the static notificationHandler, so removeMessages(1) on that
     * instance stops the loop.
     */
    private static class NotificationHandler extends Handler {


        private long lastTrafficBytes = 0;

        @SuppressLint("CommitPrefEdits")
        public NotificationHandler(Context context) {


        }

        // Reschedules itself every second and samples the total traffic
        @Override
        public void handleMessage(Message receivedMessage) {

            notificationHandler.sendEmptyMessageDelayed(1, 1000);

            // Stores the device-wide total of bytes received plus bytes sent since boot.
            lastTrafficBytes = TrafficStats.getTotalRxBytes() + TrafficStats.getTotalTxBytes();
        }

    }

    /**
     * When "ativado" is "on", this only hides notification 8000. Otherwise it waits 100 ms and
     * reads the active network. On a connected or connecting network, it restarts the VPN through
     * startWhenReady if an earlier loss set "stop" to "true", then sets the title for Wi-Fi or
     * mobile. With no network, it hides the notification and stops the VPN.
     */
    private void updateNotification() {
        if (prefs.getString("ativado", "").equals("on")) {
            try {
                hideNotification();
            } catch (Exception e) {
                Thread.currentThread().interrupt();
            }
        } else {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                return;
            }
            // An interrupt during the 100 ms wait returns before the network is read.
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();

            if (info != null && info.isConnectedOrConnecting()) {


                if (prefs.getInt("VPNTunMod", 0) == 0) {
                    if (prefs.getString("stop", "").equals("true")) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        startWhenReady();
                        // "stop" is cleared only after startWhenReady returns, which may take many
                        // seconds of polling.
                        prefs.edit().putString("stop", "false").commit();
                    }
                } else if (prefs.getInt("VPNTunMod", 0) == 2) {
                    if (prefs.getString("stop", "").equals("true")) {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        startWhenReady();
                        prefs.edit().putString("stop", "false").commit();
                    }
                }

                Log.d("TrafficService", "Rede conectada mostrando notificacao");
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    Log.d("TrafficService", "Conectando rede Wifi");
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // A Wi-Fi link without a non-blank SSID is treated like a lost network: the
                    // VPN is stopped and "stop" is set for a later restart.
                    if (wifiInfo != null && !wifiInfo.getSSID().trim().isEmpty()) {
                        Log.d("TrafficService", wifiInfo.getSSID());
                        notificationBuilder.setContentTitle("Wifi");
                    } else {
                        Log.d("TrafficService", "Unknown network without SSID");
                        try {
                            hideNotification();
                            setStopedVPNMode();
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    Log.d("TrafficService", "Conectando dados moveis");

                    // Mobile data counts only when the operator name is not blank. In that case
                    // the title is set and notification 8000 is hidden, with no change to the VPN.
                    if (!telephonyManager.getNetworkOperatorName().trim().isEmpty()) {
                        Log.d("TrafficService", telephonyManager.getNetworkOperatorName());
                        notificationBuilder.setContentTitle("Rede Móvel");
                        try {
                            hideNotification();
                        } catch (Exception ignored) {
                        }

                    } else {
                        Log.d("TrafficService", "Unknown network without IMSI");
                    }
                }

            } else {
                Log.d("TrafficService", "Rede desconectada notificacao oculta");
                // Setting "stop" here lets the next connected broadcast bring the VPN back through
                // startWhenReady.
                hideNotification();
                setStopedVPNMode();
            }

        }
    }
}
