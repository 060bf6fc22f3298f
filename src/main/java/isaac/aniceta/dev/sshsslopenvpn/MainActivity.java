/*
 * Hosts a WebView page that drives the tunnel client and relays service state back to that page.
 * The page calls sendcore through the JavaScript bridge, and handleWebCommand splits each command
 * on "########" to save settings, flip options, start or stop the tunnel, or answer the page's
 * polling. A connect request flows through saveConnectionSettings, applyDnsSettings and
 * connectWithPin to startVpn. startVpn asks for VPN consent, and a RESULT_OK in onActivityResult
 * repeats applyDnsSettings; it then starts OreoService or SSHCoreService according to the saved
 * "VPNTunMod". Service status returns through the StatusListener callbacks into statusView and the
 * start/stop buttons. OpenVPN events go through handleEvent and connectProfile, which choose a
 * profile and run autostart only after both post_bind and onStart have set their bits in
 * startFlags.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.atlantus.betatest.Atlantus_6nPD_beta.NetworkState;
import com.atlantus.betatest.Atlantus_I8EK_beta.ProfileManager;
import com.atlantus.betatest.Atlantus_PAYLOAD.AutoLogger;
import com.atlantus.betatest.Atlantus_pBoz_beta.CrashHandler;

import isaac.aniceta.dev.sshsslopenvpn.service.OreoService;
import isaac.aniceta.dev.sshsslopenvpn.service.SSHCoreService;
import isaac.aniceta.dev.sshsslopenvpn.service.ThreadService;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import me.dawson.proxyserver.ui.ProxySettings;

import net.openvpn.openvpn.ClientAPI_ConnectionInfo;
import net.openvpn.openvpn.OpenVPNClientBase;
import net.openvpn.openvpn.OpenVPNService;
import net.openvpn.openvpn.PrefUtil;

import org.json.JSONArray;

import speedo.TrafficService;

import svpn.tech.R;

/**
 * Extends OpenVPNClientBase, overriding its event, log and post_bind hooks, and implements the
 * status listener interface so that SSHCoreService and OreoService can push state here through
 * onStatus and onRefresh.
 */
public class MainActivity extends OpenVPNClientBase implements com.atlantus.betatest.Atlantus_pBoz_beta.StatusListener, View.OnClickListener {

    private static com.atlantus.betatest.Atlantus_pBoz_beta.ServerConfig serverConfig;

    static {
        new ArrayList<>();
    }

    /**
     * Shared log text that the page reads back with the "gtt" command. It is set to
     * "Conectando..." on connect and cleared by "resetlog". It is replaced by "-- --" when it
     * holds the authentication failure message.
     */
    public static String logText = "";

    /**
     * Static status string. "nrlixstop" and the authentication-failure branch of "gtt" set it to
     * "DESCONECTADO", and "forcestatus" sets it to whatever the page sends.
     */
    public static String status = "DESCONECTADO";

    /**
     * Set true by the "OpenVPN Start" log line and by updateConnectedState when SSHCoreService
     * runs. Set false by "OpenVPN Stop" and by showStartButton. onDestroy stops the DNSTT plugin
     * only while it is false.
     */
    public static boolean serviceRunning;

    public static String[] blockedApps = new String[]{"com.guoshi.httpcanary","jp.co.intip"};

    private static final String[] tabNames = {"Home", "Log"};

    private TextView linkView;
    private SharedPreferences prefs;
    private SharedPreferences clientPrefs;
    private EditText userPinInput;
    private EditText passInput;


    private TextView statusView;


    private Button startButton;
    private Button stopButton;

    /**
     * The last "start" value passed to connectProfile. A later call does its profile work only
     * when start differs from this value or flag 0x10000 forces it.
     */
    private boolean lastConnected = false;


    private ImageView menuButton;
    // --- Datacounter --
    private boolean trafficBound;
    private TrafficService trafficService;
    /**
     * Bound in onStart and unbound in onStop, guarded by trafficBound. On connect it keeps the
     * TrafficService instance taken from its LocalBinder, and on disconnect it drops it.
     */
    private final ServiceConnection trafficConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Set here as well as from the bindService result, so the flag also records a binding
            // that completes later.
            trafficBound = true;
            TrafficService.LocalBinder b = (TrafficService.LocalBinder) service;
            trafficService = b.getService();

        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            trafficBound = false;
            trafficService = null;
        }
    };

    /**
     * Builds a ServiceConnection whose callbacks set or clear sshService from an SSHCoreService
     * LocalBinder. The instance is not stored in a field.
     */
    public MainActivity() {
        new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                SSHCoreService.LocalBinder b =
                        (SSHCoreService.LocalBinder) service;
                sshService = b.getService();
            }
            @Override
            public void onServiceDisconnected(ComponentName name) {
                sshService = null;
            }
        };
    }

    /**
     * Auto-start states
     */
    private enum AutostartState {
        /**
         * DISABLED means no autostart is in progress. connectProfile sets ENABLED when it restarts
         * a pending profile, and onStart turns ENABLED into ENABLED_ACROSS_ONSTART. handleEvent
         * and its delayed finish treat any state other than DISABLED alike.
         */
        DISABLED,
        ENABLED,
        ENABLED_ACROSS_ONSTART
    }
    // autostart control
    private AutostartState autostartState = AutostartState.DISABLED;

    // set by post_bind (1) and onStart (2)
    private int startFlags = 0;

    // preference manager for client
    private PrefUtil prefUtil;

    // pending autostart profile name
    private String pendingProfile;

    // request code for overlay permission
    private int overlayRequestCode = 5376;

    /**
     * Set to this activity in onCreate. showToast, the ProxySettings launches and the ANDROID_ID
     * reads all use it, so they need onCreate to have run first.
     */
    private static Context appContext;

    /**
     * startVpn starts this logger only when it is non-null and the "auto_logs_key" preference is
     * true.
     */
    private AutoLogger autoLogger;


    /**
     * Configures the WebView with id easyos, registers WebAppInterface under the name
     * "JSInterface" so the page's script can call sendcore, and loads a page bundled in the app's
     * assets. onCreate calls this only on JELLY_BEAN_MR1 and later.
     */
    private void setupWebView() {
        WebView myWebView = findViewById(R.id.easyos);
        WebSettings webSettings = myWebView.getSettings();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // setMediaPlaybackRequiresUserGesture exists from API 17, which is what the version
            // check guards.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        webSettings.setJavaScriptEnabled(true);
        myWebView.getSettings().setTextZoom(100);
        myWebView.setWebViewClient(new WebViewClient());
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        myWebView.getSettings().setUserAgentString("hiSatanz");
        webSettings.setAppCacheEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.setBackgroundColor(Color.BLACK);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // The page reaches handleWebCommand by calling JSInterface.sendcore(command). The name
        // given here must match the one the page's script uses.
        myWebView.addJavascriptInterface(new WebAppInterface(this), "JSInterface");
        myWebView.loadUrl("file:///android_asset/むl.html?s");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from LOLLIPOP, so older releases keep their default
            // mixed-content handling.
            myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // Replaces the client set a few lines above. Because a WebViewClient is set, links the
        // page opens load inside this WebView instead of going to another app.
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }
        });
    }
    /**
     * Assigned only by the ServiceConnection callbacks built in the constructor.
     */
    private SSHCoreService sshService;


    /**
     * The bridge object the page calls. Its constructor ignores the activity passed in, and all
     * work goes through the enclosing MainActivity.
     */
    public class WebAppInterface {

        public WebAppInterface(Activity c) {

        }

        /**
         * Entry point for every page command. The string is passed unchanged to handleWebCommand,
         * which selects the action by the string's prefix.
         */
        @JavascriptInterface
        public void sendcore(String str) {
            handleWebCommand(str);
        }
    }

    /**
     * Does nothing while the saved "UserPin" is empty, so no tunnel starts without a PIN. The PIN
     * field's text watcher keeps that value current as the user types. With a loopback server
     * host, it first starts the DNSTT plugin service, passing the key, nameserver, DNS, host and
     * port taken from serverConfig. It then calls startVpn.
     */
    private void connectWithPin() {
        if (
                !prefs.getString("UserPin","").isEmpty()
        ) {
            // start the DNSTT plugin when the server is local
            if (serverConfig.getHost().equals("127.0.0.1")) {
                try {
                    Intent intent = new Intent();
                    // "false" in intent_stop_dnstt tells the plugin to start. stopDnstt sends the
                    // same extra with "true".
                    intent.putExtra("intent_stop_dnstt", "false");
                    intent.putExtra("intent_chave_dnstt", serverConfig.getKey());
                    intent.putExtra("intent_nameserver_dnstt", serverConfig.getNameserver());
                    intent.putExtra("intent_dns_dnstt", serverConfig.getDns());
                    intent.putExtra("intent_server_dnstt", serverConfig.getHost());
                    intent.putExtra("intent_serverport_dnstt", serverConfig.getPort());
                    intent.setComponent(new ComponentName("app.rgn.dnsttplugin", "app.rgn.dnsttplugin.DNSTTService"));
                    // From O onward a service in another app is started with
                    // startForegroundService; earlier releases use startService.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        startForegroundService(intent);
                    } else {
                        startService(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            startVpn();
        }
    }
    /**
     * Posts to the WebView's queue so that loadUrl runs on the UI thread whichever thread calls
     * this. Text placed inside a quoted JavaScript string must first pass through jsLiteral, or a
     * quote in it would end the literal.
     */
    private void evaluateJs(String script) {
        WebView easyos = findViewById(R.id.easyos);
        easyos.post(new Runnable() {
            public void run() {
                easyos.loadUrl("javascript:" + script);
            }
        });
    }

    private static String jsLiteral(CharSequence value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ' ' || c == '.' || c == ',' || c == ':' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                // Four lowercase hex digits cover every UTF-16 unit from 0 to 0xFFFF. A character
                // outside the BMP becomes two escapes, which JavaScript joins back into the same
                // character.
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private void checkProxyError(String s) {
        if(prefs.getInt("VPNTunMod", 0) == 0) {
            if (s.contains("Proxy error")) {
            }
        }
    }

    /**
     * Forwards to AppLog.log. Lines built by log() carry HTML tags such as <b> and <font>, so
     * whatever displays this log renders markup.
     */
    private void appendLog(String text) {
        com.atlantus.betatest.Atlantus_D7Vk_beta.AppLog.log(text);
    }

    /**
     * Selects the action with startsWith in the order written, so a new command name must not
     * begin with an earlier one. Arguments are "########"-separated fields, with the command name
     * in parts[0]. Every exception from any branch is caught and shown as an "Atl Error:" toast.
     * This includes a missing field (ArrayIndexOutOfBoundsException) and a non-numeric mode
     * (NumberFormatException).
     */
    @SuppressLint("WrongConstant")
    private void handleWebCommand(String command) {
        try {
            command.split("__________________");
            // Example: "forcestatus########CONECTADO" splits into parts[0] = "forcestatus" and
            // parts[1] = "CONECTADO".
            String[] parts = command.split("########");
            if (command.startsWith("nrixstart")) {
                // This preference is committed before any field is read, so a too-short command
                // still leaves "ativado" as "off" when the exception stops the branch.
                prefs.edit().putString("ativado","off").commit();

                // connection data sent by the web page
                String configName = parts[1];
                // The two mode fields must be integers. VPNTunMod later selects the service: 0 or
                // 2 starts OreoService, and any other value starts SSHCoreService.
                int vpnMod = Integer.parseInt(parts[2]);
                int vpnTunMod = Integer.parseInt(parts[3]);
                String sni = parts[4];
                String ssl = parts[5];
                String payload = parts[6];
                String serverProxy = parts[7];
                String squidPort = parts[8];
                String serverHost = parts[9];
                String serverPort = parts[10];
                String udpPort = parts[11];
                String sslPort = parts[12];
                String tcpPort = parts[13];
                String dropbearPort = parts[14];
                String sshSslPort = parts[15];
                String sshPort = parts[16];
                String userPin = parts[17];
                String userSenha = parts[18];
                String cerm = parts[19];
                String dns1 = parts[20];
                String dns2 = parts[21];

                // Reads ANDROID_ID through appContext, which onCreate sets, so this branch depends
                // on the activity having been created.
                String ID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                // Fills static fields of TrafficService and ThreadService for those services to
                // read. parts[22] is also saved under "atlantusweb".
                TrafficService.username = "127.0.0.1";
                TrafficService.sessionToken = userPin;
                TrafficService.deviceKey = ID;
                TrafficService.validity = parts[22];
                prefs.edit().putString("atlantusweb", parts[22]).commit();
                ThreadService.deviceId = ID;
                ThreadService.user = userPin;
                ThreadService.password = userSenha;

                statusView.setText("CONECTANDO");
                TrafficService.sessionStarted = false;
                logText = "Conectando...";
                // Saving does not stop at storing: saveConnectionSettings ends with
                // applyDnsSettings, which goes on to connectWithPin. One "nrixstart" command
                // therefore both stores the profile and starts connecting.
                saveConnectionSettings(
                        configName,
                        vpnMod,
                        vpnTunMod,
                        sni,
                        ssl,
                        payload,
                        serverProxy,
                        squidPort,
                        serverHost,
                        serverPort,
                        udpPort,
                        sslPort,
                        tcpPort,
                        dropbearPort,
                        sshSslPort,
                        sshPort,
                        userPin,
                        userSenha,
                        cerm,
                        dns1,
                        dns2
                );
            } else if (command.startsWith("permissiondraw")) {
                 // onActivityResult does not check the request code. If this settings screen
                 // returns RESULT_OK, applyDnsSettings runs just as after VPN consent.
                 Intent myIntent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                         Uri.parse("package:" + getPackageName()));
                 this.startActivityForResult(myIntent, overlayRequestCode);
            } else if (command.startsWith("openapnsettings")) {
               // If the device has no APN settings screen, the exception is caught and a toast
               // tells the user the function is not supported.
               try {
                    Intent intent = new Intent(Settings.ACTION_APN_SETTINGS);
					startActivity(intent);
                } catch (Exception e) {
               Toast.makeText(getApplicationContext(), "Seu dispositivo não suporta esta função.", Toast.LENGTH_SHORT).show();
				}
            }

            else if (command.startsWith("nrlixstop")) {
                // Stops the services first, then shows the disconnected text locally and in the
                // shared status field.
                stopVpn();
                statusView.setText("DESCONECTADO");
                status = "DESCONECTADO";
            } else if (command.startsWith("devicenotification")) {

                // showNotification uses the Notification.Builder constructor that takes a channel
                // id, which exists only from O, so older releases skip the notification.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    showNotification(parts[1]);
                }
            } else if (command.startsWith("setvelocimetro")) {
                // Each set* command flips its boolean preference. It then calls the page's
                // matching *view function with the value read back from prefs, passed as the
                // string 'true' or 'false'.
                if (prefs.getBoolean("enabled_velocidade", false)) {
                    prefs.edit().putBoolean("enabled_velocidade", false).commit();
                } else {
                    prefs.edit().putBoolean("enabled_velocidade", true).commit();
                }
                evaluateJs("velocimetroview('" + prefs.getBoolean("enabled_velocidade", false) + "')");
            } else if (command.startsWith("setkeepvpn")) {
                if (prefs.getBoolean("keep_vpn", false)) {
                    prefs.edit().putBoolean("keep_vpn", false).commit();
                } else {
                    prefs.edit().putBoolean("keep_vpn", true).commit();

                }
                evaluateJs("keepvpnview('" + prefs.getBoolean("keep_vpn", false) + "')");
            } else if (command.startsWith("setdatacompression")) {
                if (prefs.getBoolean("data_compression", false)) {
                    prefs.edit().putBoolean("data_compression", false).commit();
                } else {
                    prefs.edit().putBoolean("data_compression", true).commit();

                }
                evaluateJs("datacompressionview('" + prefs.getBoolean("data_compression", false) + "')");
            } else if (command.startsWith("setipv6")) {
                if (prefs.getBoolean("ipv6", false)) {
                    prefs.edit().putBoolean("ipv6", false).commit();
                } else {
                    prefs.edit().putBoolean("ipv6", true).commit();

                }
                evaluateJs("ipv6view('" + prefs.getBoolean("ipv6", false) + "')");
            } else if (command.startsWith("setdialogpass")) {
                if (prefs.getBoolean("no_dialog_password", false)) {
                    prefs.edit().putBoolean("no_dialog_password", false).commit();
                } else {
                    prefs.edit().putBoolean("no_dialog_password", true).commit();
                }
                evaluateJs("nodialogpassview('" + prefs.getBoolean("no_dialog_password", false) + "')");
            } else if (command.startsWith("settingsapp")) {

                // Pushes the current keep_vpn, ipv6, no_dialog_password and data_compression
                // values so that the page can draw its switches. "enabled_velocidade" is only sent
                // when it is toggled.
                evaluateJs("keepvpnview('" + prefs.getBoolean("keep_vpn", false) + "')");
                evaluateJs("ipv6view('" + prefs.getBoolean("ipv6", false) + "')");
                evaluateJs("nodialogpassview('" + prefs.getBoolean("no_dialog_password", false) + "')");
                evaluateJs("datacompressionview('" + prefs.getBoolean("data_compression", false) + "')");

            } else if (command.startsWith("fakeinitialize")) {
                // Changes only the displayed status and echoes it to the page. No service is
                // started.
                statusView.setText("CONECTANDO");
                evaluateJs("stt('" + jsLiteral(statusView.getText()) + "');");
            } else if (command.startsWith("hostshare")) {
                // Opens ProxySettings from a new thread. FLAG_ACTIVITY_NEW_TASK is set because the
                // launch goes through appContext.
                final Thread t = new Thread() {
                    public void run() {
                        Intent intent = new Intent(appContext, ProxySettings.class);
                        intent.setAction(Intent.ACTION_MAIN);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        appContext.startActivity(intent);
                    }
                };
                t.start();
            } else if (command.startsWith("byeatlantus")) {
                // parts[1] equal to "2" only sends the user to the home screen and leaves
                // everything running. Any other value stops ThreadService and, for a loopback
                // host, the DNSTT plugin, then ends the process.
                if (parts[1].equals("2")) {
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
                } else {
                    // "ativado" is committed as "on" before the process is killed, so the value
                    // persists into the next launch.
                    prefs.edit().putString("ativado","on").commit();
                    try {
                        // Exceptions here are ignored so that the exit continues even if stopping
                        // ThreadService fails.
                        stopThreadService();
                    } catch (Exception e) {

                    }
                    final Semaphore mutex = new Semaphore(0, true);
                    mutex.release();
                    if (serverConfig.getHost().equals("127.0.0.1")) {
                        stopDnsttService();

                    }
                    // killProcess ends this process at once. System.exit is reached only if that
                    // call returns.
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(0);
                }
            } else if (command.startsWith("requeststorage")) {
            } else if (command.startsWith("resetlog")) {
                logText = "";
            } else if (command.startsWith("forcestatus")) {
                status = parts[1];
            }

            else if (command.startsWith("gtt")) {
                evaluateJs("logappend('" + jsLiteral(logText) + "');");
                // On the authentication failure text, the log becomes "-- --", the status becomes
                // disconnected and SSHCoreService is told to stop. Later polls therefore do not
                // repeat the failure.
                if (logText.contains("Não é possível autenticar")){
                    logText = "-- --";
                    status = "DESCONECTADO";
                    setSshRunning(false);
                }
                String ID = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                evaluateJs("stt('" + jsLiteral(statusView.getText()) + "');");
                evaluateJs("setdevice('" + jsLiteral(ID) + "');");
                // Each message is cleared after it is shown, so the page sees it once. Because the
                // "Expira" branch clears lastMessage first, at most one of the two branches fires
                // per poll.
                if (TrafficService.lastMessage.contains("Expira")) {
                    evaluateJs("$('#textvalidade').text('" + jsLiteral(TrafficService.lastMessage) + "');");
                    TrafficService.lastMessage = "";
                }
                if (TrafficService.lastMessage.contains("reached")) {
                    evaluateJs("devicenotification('" + "reached" + "')");
                    TrafficService.lastMessage = "";
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Atl Error:" + e, Toast.LENGTH_SHORT).show();

        }
    }


    /**
     * Takes the first network whose NetworkInfo reports connected, reads its DNS servers from
     * LinkProperties and stores them as "dns1;dns2" under "DNSCUSTOM2". Callers guard it with
     * LOLLIPOP because getAllNetworks and getLinkProperties arrive in API 21. Any exception leaves
     * "DNSCUSTOM2" unchanged. Examples are a network with no DNS servers, where get(0) throws, or
     * a null NetworkInfo.
     */
    private void loadLocalDns() {
        try {
            String dns1 = "";
            String dns2 = "";
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            Network[] networks = connectivityManager.getAllNetworks();
            for (Network network : networks) {
                if (connectivityManager.getNetworkInfo(network).isConnected()) {
                    LinkProperties prop = connectivityManager.getLinkProperties(network);
                    Log.d("DnsInfo", "iface = " + prop.getInterfaceName());
                    Log.d("DnsInfo", "dns = " + prop.getDnsServers());
                    Log.d("LocalDNS Result", String.valueOf(prop.getDnsServers()));
                    // get(0) throws IndexOutOfBoundsException when the list is empty. The outer
                    // catch handles it, and nothing is stored.
                    System.out.println("LocalDNS Array "+String.valueOf(prop.getDnsServers().get(0)));
                    // a network may announce a single DNS server
                    if (prop.getDnsServers().size() > 1) {
                        System.out.println("LocalDNS Array "+String.valueOf(prop.getDnsServers().get(1)));
                    }
                    dns1 = String.valueOf(prop.getDnsServers().get(0));
                    if (prop.getDnsServers().size() > 1) {
                        dns2 = String.valueOf(prop.getDnsServers().get(1));
                    }
                    dns1 = dns1.replace("/", "");
                    dns2 = dns2.replace("/", "");
                    Log.d("LocalDNS Result", dns1);
                    final String finalDns1 = dns1;
                    final String finalDns2 = dns2;
                    // The write is started from a new thread and posted back to the UI thread with
                    // runOnUiThread, so it lands after this method has returned.
                    final Thread t = new Thread() {
                        @Override
                        public void run() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (finalDns2.equals("")) {
                                        prefs.edit().putString("DNSCUSTOM2", finalDns1 + ";" + finalDns1).commit();
                                    } else {
                                        prefs.edit().putString("DNSCUSTOM2", finalDns1 + ";" + finalDns2).commit();
                                    }
                                }
                            });
                        }
                    };
                    t.start();
                    // Only the first connected network is used.
                    break;
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private void checkTunMode(int resid){
        if (prefs.getInt("VPNTunMod", 0) == 0){

        }
    }


    public static void initContext(Context context){
    }

    /**
     * Turns an OpenVPN service event into connectProfile calls and dialogs. lev is true for events
     * replayed by refreshLastEvents and false for live events from event(). A replayed event, flag
     * 8 or a profile override forces connectProfile with 0x10000. Otherwise the core-thread active
     * and inactive events map to start true and false.
     */
    private void handleEvent(OpenVPNService.EventMsg ev, boolean lev, boolean active, boolean cli_event)

    {
        int flags = ev.flags;
        // A reflected event gets 0x20000, so connectProfile does not save the chosen profile name
        // to preferences.
        if (ev.is_reflected(this))
            flags |= 0x20000;

        // Example: a live event with flags 8 and no override leads to connectProfile(active, 8 |
        // 0x10000, null). The profile is reselected and its dynamic challenge reset even if the
        // connected state did not change.
        if (lev || (flags & 8) != 0 || ev.profile_override != null) {
            connectProfile(active, (flags | 0x10000), ev.profile_override);
        } else if (ev.res_id == R.string.core_thread_active) {
            connectProfile(true, flags, null);
        } else if (ev.res_id == R.string.core_thread_inactive) {
            connectProfile(false, flags, null);
        }

        // cli_event is true only for replayed events, so these two error dialogs appear only for
        // live events.
        if (!cli_event) {
            if(ev.res_id==R.string.tun_iface_create) ok_dialog(resString(R.string.tun_ko_title),resString(R.string.tun_ko_error) );
            if(ev.res_id==R.string.tap_not_supported) ok_dialog(resString(R.string.tap_unsupported_title),resString(R.string.tap_unsupported_error) );
        }
            if (ev.priority >= 1) {
                if(ev.res_id==R.string.connected){


                    checkTunMode(ev.res_id);
                    ClientAPI_ConnectionInfo ci = ev.conn_info;
                }
                else if (ev.info.length() > 0)
                {   checkProxyError(String.format("%s : %s",resString(ev.res_id),ev.info));
                }else{
                    checkTunMode(ev.res_id);
                }
            }

        // When autostart is in progress and the connection is up, the activity may finish after
        // 1000 ms if "autostart_finish_on_connect" is set. The Runnable checks the state again, so
        // a button click in that second cancels the finish. Without that preference, autostart
        // simply ends here.
        if (ev.res_id == R.string.connected && autostartState != AutostartState.DISABLED) {
            final MainActivity activity = this;
            if (prefUtil.get_boolean("autostart_finish_on_connect", false)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(autostartState != AutostartState.DISABLED)
                            activity.finish();
                    }
                }, 1000);
            } else {
                autostartState = AutostartState.DISABLED;
            }
        }
    }

    /*
     * Connect or disconnect a profile, depending on whether "start" is true or false.
     *
     * "pflags" -- profile flags
     *    0x10000  handle the event even if "start" did not change, and reset the
     *             dynamic challenge of the chosen profile
     *    0x20000  the event was reflected; don't save the chosen profile name in
     *             the preferences
     *    0x40000  don't take the profile from the preferences
     *
     * "profile_override" -- name of the profile to use before the one saved in
     *                       the preferences.
     */

    private void connectProfile(boolean start, int pflags, String profile_override)
    {
        // Becomes true only when a disconnect consumes pendingProfile. After lastConnected is
        // updated, that profile is started, so a profile switch is a disconnect followed by a new
        // startVpn.
        boolean do_it = false;
        if ((pflags & 0x10000) != 0 || start != lastConnected) {
            OpenVPNService.Profile vp = null;

            String profile = null;
            // pendingProfile is cleared as soon as it is used, so the queued switch happens once.
            if (!start && pendingProfile != null) {
                profile = pendingProfile;
                pendingProfile = null;
                do_it = true;
            } else {
                profile = profile_override;
            }

            OpenVPNService.ProfileList pl = profile_list();
            // With no profile list, or an empty one, vp stays null and neither the preferences nor
            // the dynamic challenge are touched.
            if (pl != null && pl.size() > 0) {
                ProfileSource vps = ProfileSource.UNDEF;

                // profile of the running service
                if (start) {
                    vps = ProfileSource.SERVICE;
                    vp = current_profile();
                }

                // getting specific profile from a pending restart or from the profile override
                if (vp == null && profile != null) {
                    vps = ProfileSource.PRIORITY;
                    vp = pl.get_profile_by_name(profile);
                    // If the requested profile no longer exists, the queued restart is dropped.
                    // Selection still falls through to the saved profile or the first in the list.
                    if (vp == null) {
                        Log.d("MainActivity", "CLI: profile override not found");
                        do_it = false;
                    }
                }

                // getting profile from saved preferences
                if (vp == null && (pflags & 0x40000) == 0) {
                    vps = ProfileSource.PREFERENCES;
                    vp = pl.get_profile_by_name(prefUtil.get_string("profile"));
                }

                // if all else fails, get the first profile on the list
                if (vp == null) {
                    vps = ProfileSource.LIST0;
                    vp = pl.get(0);
                }

                // save the chosen profile unless it came from the preferences
                if (vps != ProfileSource.PREFERENCES && (pflags & 0x20000) == 0) {
                    prefUtil.set_string("profile", vp.get_name());
                    // Tells the UI to refresh after the saved profile name changes.
                    gen_ui_reset_event(true);
                }
            }

            if (vp != null) {
                // The dynamic challenge is reset only for forced calls. A non-autologin profile
                // has its challenge checked only on disconnect.
                if ((pflags & 0x10000) != 0)
                    vp.reset_dynamic_challenge();
                if (!start && !vp.get_autologin())
                    vp.challenge_defined();
            }
        }
        // Updated on every call, including those the guard skipped, so the next call compares
        // against the latest state.
        lastConnected = start;

        if (do_it && !start) {
            autostartState = AutostartState.ENABLED;
            startVpn();
        }
    }

    /**
     * Acts only when both post_bind (bit 1) and onStart (bit 2) have set their bits, so whichever
     * runs second does the work. Example: after onStart alone, startFlags is 2, 2 & 3 is not 3,
     * and nothing happens. The intent extra is removed once read, so an autostart name is handled
     * once per intent. It returns true only when the app is inactive and the named profile exists.
     */
    private boolean checkAutostart(boolean active)
    {
        boolean ret = false;

        if ((startFlags & (1 | 2)) == (1 | 2)) {  // both post_bind and onStart have run
            final Intent intent = getIntent();
            String autostart_name = intent.getStringExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");

            if (autostart_name != null) {

                pendingProfile = null;
                Log.d("MainActivity", String.format("CLI: autostart: %s", autostart_name));
                // Removing the extra keeps a later onStart from starting the same profile again.
                // onNewIntent's setIntent lets a new request be seen.
                intent.removeExtra("net.openvpn.openvpn.AUTOSTART_PROFILE_NAME");
                // Inactive: the name is queued and the caller connects it, or a dialog reports an
                // unknown profile. Active: a different profile is queued and a disconnect sent,
                // and connectProfile starts it when the disconnect event arrives.
                if (!active) {
                    OpenVPNService.ProfileList pl = profile_list();
                    if (pl != null && pl.get_profile_by_name(autostart_name) != null) {
                        pendingProfile = autostart_name;
                        ret = true;
                    } else {
                        ok_dialog(resString(R.string.profile_not_found), autostart_name);
                    }
                } else {  // if we're already connected to the autostart profile, do nothing
                    final OpenVPNService.Profile current = current_profile();
                    if (!current.get_name().equals(autostart_name)) {
                        pendingProfile = autostart_name;
                        submitDisconnectIntent(false);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Creates or refreshes channel "001122" and posts a notification that shows the full message
     * in expanded form. Calling createNotificationChannel with an existing id does not fail. Any
     * exception is shown as a long toast with its text.
     */
    private void showNotification(String message) {

            try {

                Context context = getApplicationContext();

                NotificationManager mNotificationManager =
                        (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);
                Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();
                bigTextStyle.bigText(message);
                Notification.Builder builder = new Notification.Builder(context, "001122")
                        .setSmallIcon(R.drawable.ic_show)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_atlantus))
                        .setContentTitle("Obrigado por usar o " + getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(false)
                        .setStyle(bigTextStyle)
                        .setOnlyAlertOnce(true)
                        .setOngoing(false)
                        .setPriority(Notification.PRIORITY_MAX)
                        .setSound(null);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    String channelId = "001122";
                    NotificationChannel channel = new NotificationChannel(
                            channelId,
                            "datachannel",
                            NotificationManager.IMPORTANCE_DEFAULT);
                    channel.enableVibration(false);
                    mNotificationManager.createNotificationChannel(channel);
                }

                // Every call uses id 594, so a new message replaces the previous notification
                // instead of adding another.
                mNotificationManager.notify(594, builder.build());
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), String.valueOf(e), Toast.LENGTH_LONG).show();
            }
    }

    /**
     * Replays the last service event and the last profile-management event with lev and cli_event
     * both true. connectProfile therefore gets the 0x10000 flag and the error dialogs stay
     * suppressed.
     */
    private void refreshLastEvents()
    {
        boolean active = is_active();

        OpenVPNService.EventMsg em = get_last_event();
        if (em != null)
            handleEvent(em, true, active, true);

        OpenVPNService.EventMsg em_profm = get_last_event_prof_manage();
        if (em_profm != null)
            handleEvent(em_profm, true, active, true);
    }

    /**
     * Records where connectProfile found its profile. Only PREFERENCES changes behaviour: a
     * profile read back from preferences is not written to them again.
     */
    private enum ProfileSource {
        UNDEF,
        SERVICE,
        PRIORITY,
        PREFERENCES,
        SPINNER,
        LIST0
    }
    /**
     * On "Sim", clears the app's data through ActivityManager.clearApplicationUserData on KITKAT
     * and later, which also ends the app. Older releases run "pm clear" on this package. Failures
     * are only printed.
     */
    private void confirmClearData() {
        new AlertDialog.Builder(this)
                .setTitle("Confirme a ação")
                .setMessage("Deseja limpar os dados do app?")
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT) {
                                ((ActivityManager)getSystemService(ACTIVITY_SERVICE))
                                        .clearApplicationUserData();
                            } else {
                                String packageName = getApplicationContext().getPackageName();
                                Runtime runtime = Runtime.getRuntime();
                                runtime.exec("pm clear " + packageName);
                            }
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    private void stopDnstt(){
        if (serverConfig.getHost().toLowerCase().contains("127.0.0.1")) {
            try {
                Intent intent = new Intent();
                intent.putExtra("intent_stop_dnstt", "true");
                intent.setComponent(new ComponentName("app.rgn.dnsttplugin", "app.rgn.dnsttplugin.DNSTTService"));
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    startForegroundService(intent);
                } else {
                    startService(intent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same stop request as stopDnstt but without a try block, so an exception from starting the
     * plugin service propagates to the caller.
     */
    private void stopDnsttService(){
        if (serverConfig.getHost().toLowerCase().contains("127.0.0.1")) {
            Intent intent = new Intent();
            intent.putExtra("intent_stop_dnstt", "true");
            intent.setComponent(new ComponentName("app.rgn.dnsttplugin", "app.rgn.dnsttplugin.DNSTTService"));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }
    /**
     * Uses the static appContext, so it works only after onCreate has assigned it.
     */
    static void showToast(String message) {
        Toast.makeText(appContext, message, Toast.LENGTH_LONG).show();
    }
    /**
     * Either service running gives the running layout. Otherwise the start button shows and both
     * running flags are cleared.
     */
    void syncServiceState() {
        if(SSHCoreService.serviceRunning || OreoService.serviceRunning)

            updateConnectedState();
        else
            showStartButton();
    }
    /**
     * Sets NO_LIMITS on KITKAT and later plus translucent navigation and status bars, then clears
     * translucent status again in the attributes. The fullscreen-stable flags let the content draw
     * behind the status bar.
     */
    public void setupWindow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        Window window = getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        winParams.flags &= ~WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        window.setAttributes(winParams);
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }
    public void applyDnsSettings() {
        if (NetworkState.isUsable(this)) {
            if (prefs.getString("DNSCUSTOM", "").equals(";")){
                prefs.edit().putString("DNSCUSTOM", "0.0.0.0;0.0.0.0").commit();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    loadLocalDns();
                }
                prefs.edit().putString("socks", "on").commit();
            } else {
                prefs.edit().putString("socks", "off").commit();
            }
            if (prefs.getString("DNSCUSTOM", "").equals("0.0.0.0;0.0.0.0")){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    loadLocalDns();
                }
                prefs.edit().putString("socks", "on").commit();
            } else {
                prefs.edit().putString("socks", "off").commit();
            }
            connectWithPin();
        }
    }

    /**
     * Clears both running flags and shows only the start button. syncServiceState, onRefresh and
     * onStatus call it whenever no service runs.
     */
    @SuppressLint("WrongConstant")
    public void showStartButton() {
        OreoService.serviceRunning = false;
        serviceRunning = false;
        startButton.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.GONE);
    }

    /**
     * Stops ThreadService and, for a loopback host, the DNSTT plugin. It then sends STOP to the
     * service that startVpn used: OreoService for modes 0 and 2, SSHCoreService for any other
     * mode. It finally marks "open3" off and "ativado" on.
     */
    public void stopVpn() {
        stopThreadService();
        if (serverConfig.getHost().equals("127.0.0.1")) {
            try {
                try {
                    Thread.sleep(0);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                stopDnstt();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
            Intent intent = new Intent(MainActivity.this, OreoService.class);
        if (prefs.getInt("VPNTunMod", 0) == 2 || prefs.getInt("VPNTunMod", 0) == 0){
            startService(intent.setAction("STOP"));
        } else {
            setSshRunning(false);
        }
        prefs.edit().putString("open3", "off").commit();
        prefs.edit().putString("ativado","on").commit();
    }
    /**
     * SSHCoreService is checked before OreoService. "Conectado" is shown only once the running
     * service reports connected, but the stop button replaces the start button as soon as a
     * service is running.
     */
    @SuppressLint("WrongConstant")
    public void updateConnectedState() {
        if (SSHCoreService.serviceRunning){
            serviceRunning = true;
            if (SSHCoreService.connected) {
                statusView.setText("Conectado");
            }
        } else if (OreoService.serviceRunning){
            OreoService.serviceRunning = true;
            if (OreoService.connected){
                statusView.setText("Conectado");
            }
        }
        startButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
    }

    /**
     * Looks only at SSHCoreService. When that service runs but is not yet connected, the buttons
     * are left unchanged.
     */
    @Override
    public void onRefresh() {

        if (SSHCoreService.serviceRunning) {
            if (SSHCoreService.connected) {
                updateConnectedState();
            }
        } else {
            showStartButton();
        }
    }

    /**
     * Shows the service's state text. An exact "Autenticação falhou" with a loopback host also
     * stops the DNSTT plugin, so it does not keep running after a rejected login.
     */
    @Override
    public void onStatus(String state) {
        statusView.setText(state);



        if (state.equals("Autenticação falhou")) {
            if (serverConfig.getHost().equals("127.0.0.1")) {
                stopDnstt();
            }
        }
    }


    /**
     * Writes each field with its own commit, and "VPNTunMod" with apply. apply changes the
     * in-memory value at once, so the getInt calls that follow see the new mode. The payload is
     * stored under "Info", "Payload" and "Direct". It ends with applyDnsSettings, so saving also
     * starts a connection when the network is usable.
     */
    public void saveConnectionSettings(String configName, int VPNMod, int VPNTunMod, String sni, String ssl, String payload, String serverProxy, String squidPort, String serverHost, String serverPort, String udpPort, String sslPort, String tcpPort, String dropbearPort, String sshSslPort, String sshPort, String userPin, String userSenha, String cerm, String dns1, String dns2) {

        //open vpn settings
        prefs.edit().putString("NetworkName", "OPEN").commit();
        prefs.edit().putString("Info", payload).commit();
        prefs.edit().putString("Payload", payload).commit();
        prefs.edit().putBoolean("proxy_enable", false).commit();
        prefs.edit().putString("ServerPort", serverPort).commit();
        prefs.edit().putString("OpenVpnUDPPort", udpPort).commit();
        prefs.edit().putString("OpenVpnSSLPort", sslPort).commit();
        prefs.edit().putString("OpenVpnTCPPort", tcpPort).commit();
        prefs.edit().putString("SecuredShellPort", sshPort).commit();
        prefs.edit().putString("SecuredShellDropbearPort", dropbearPort).commit();
        prefs.edit().putString("SecuredShellSSLPort", sshSslPort).commit();
        prefs.edit().putString("ServerHost", serverHost).commit();
        prefs.edit().putString("ServerProxy", serverProxy).commit();
        prefs.edit().putBoolean("dns_forwarder", true).commit();
        // Two empty DNS fields store ";". applyDnsSettings and the start button read that as a
        // request to use the device's own DNS.
        prefs.edit().putString("DNSCUSTOM", dns1 + ";" + dns2).commit();
        prefs.edit().putString("SquidPort", squidPort).commit();
        prefs.edit().putString("Sni", sni).commit();
        prefs.edit().putString("Ssl", ssl).commit();
        prefs.edit().putString("Direct", payload).commit();

        prefs.edit().putString("UserPin", userPin).commit();
        prefs.edit().putString("Password", userSenha).commit();
        prefs.edit().putInt("VPNMod", VPNMod).commit();
        prefs.edit().putInt("VPNTunMod", VPNTunMod).apply();
        prefs.edit().putString("ConfigCertOvpn", cerm).commit();
        applyDnsSettings();
    }

    /**
     * Updates the buttons from OreoService's flags, then passes state to the one-argument onStatus
     * for the text and the authentication-failure handling.
     */
    @Override
    public void onStatus(String state, Boolean isConnected) {
        if (OreoService.serviceRunning) {
            if (OreoService.connected) {
                updateConnectedState();
            }
        } else {
            showStartButton();
        }
        onStatus(state);
    }
    /**
     * Drives SSHCoreService with START or STOP actions through startService. Only START marks
     * "ativado" as "off".
     */
    public void setSshRunning(boolean sshRunning) {
        Intent intent = new Intent(MainActivity.this, SSHCoreService.class);
        if(sshRunning) {
            startService(intent.setAction("START"));
            prefs.edit().putString("ativado","off").commit();
        } else {
            startService(intent.setAction("STOP"));
        }
    }

    /**
     * Stops ThreadService and resets its "thread" and "ok" preferences.
     */
    public void stopThreadService() {
        stopService(new Intent(MainActivity.this, ThreadService.class));
        prefs.edit().putString("thread", "false").commit();
        prefs.edit().putString("ok", "falso").commit();
    }

    /**
     * The back key does not close the activity directly. It calls the page's exitapp function, and
     * the page decides what follows.
     */
    void exitApp() {
        evaluateJs("exitapp();");
    }
    /**
     * VpnService.prepare returns an Intent while the user has not yet consented. That consent
     * screen is launched with the tunnel mode as request code, and a RESULT_OK in onActivityResult
     * repeats applyDnsSettings, which calls this method again once prepare returns null. When
     * already authorized, mode 0 or 2 starts OreoService with "open3" set to "open3". Any other
     * mode starts SSHCoreService with "open3" set to "off".
     */
    public void startVpn() {
        Intent vpnIntent = VpnService.prepare(this);
        if (vpnIntent != null) {
            try {
                Log.d("MainActivity", "CLI: requesting VPN actor rights");
                // The request code carries the tunnel mode, but onActivityResult does not read it.
                startActivityForResult(vpnIntent, prefs.getInt("VPNTunMod", 0));
            } catch (ActivityNotFoundException e)
            {
                Log.e("MainActivity", "CLI: requesting VPN actor rights failed", e);
                // A device with no VPN consent screen gets an explanatory dialog, and no service
                // is started.
                ok_dialog(resString(R.string.vpn_permission_dialog_missing_title), resString(R.string.vpn_permission_dialog_missing_text));
            }
        } else {
            Log.d("MainActivity", "CLI: app is already authorized as VPN actor");
            if(prefs.getInt("VPNTunMod", 0) == 0){
                prefs.edit().putString("open3", "open3").commit();
            } else {
                prefs.edit().putString("open3", "off").commit();
            }
            if (prefs.getInt("VPNTunMod", 0) == 0){
                // Before OreoService starts with a loopback host, the plugin is sent a stop
                // request.
                if (serverConfig.getHost().equals("127.0.0.1")) {
                    stopDnsttService();
                }
                Intent intent = new Intent(this, OreoService.class);
                startService(intent.setAction("START"));
                prefs.edit().putString("ativado","off").commit();
            } else {
                // Repeats the "open3" write for nonzero modes. Mode 1 ends "off" and mode 2 ends
                // "open3".
                if(prefs.getInt("VPNTunMod", 0) == 2) {
                    prefs.edit().putString("open3", "open3").commit();
                } else {
                    prefs.edit().putString("open3", "off").commit();
                }
                if (prefs.getInt("VPNTunMod", 0) != 2){
                    setSshRunning(true);
                } else {
                    if (serverConfig.getHost().equals("127.0.0.1")) {
                        stopDnsttService();
                    }
                    Intent intent = new Intent(this, OreoService.class);
                    startService(intent.setAction("START"));
                    prefs.edit().putString("ativado", "off").commit();
                }
            }
            if(prefs.getBoolean("auto_logs_key", false) && autoLogger != null){
                autoLogger.start(1, true);
            }
        }
    }


    /**
     * Live events from the service are handled with lev and cli_event false, so the error dialogs
     * in handleEvent may appear.
     */
    @Override
    public void event(OpenVPNService.EventMsg ev) {
        boolean lev = false;
        boolean active = is_active();
        handleEvent(ev, lev, active, false);
    }

    /**
     * Turns raw OpenVPN log lines into short status lines for appendLog. A message is handled only
     * when it contains "\n". Lines are matched in order, and an unmatched line or an AUTH_FAILED
     * event is dropped with continue.
     */
    @Override
    public void log(OpenVPNService.LogMsg lm) {
        String str = lm.line;
        if (str.contains("\n")){
            String[] logs = str.split("\n");
            for (String s : logs) {
                String substring = "";
                // The start line adds two extra entries (start marker and tunnel type) before its
                // own text is logged at the bottom of the loop. It also sets the static
                // serviceRunning flag.
                if (s.contains("OpenVPN Start")) {
                    serviceRunning = true;
                    if (prefs.getBoolean("custom_payload_key", false)) {
                        substring = "(Custom Payload)";
                    } else {
                        substring = "";
                    }
                    s = "<b>[START] Serviço Iniciado</b>";
                    appendLog(s);
                    s = "<b>Tunnel Type ➔ OpenVPN " + substring;
                    appendLog(s);
                    s = "Connectando ao servidor";
                } else if (s.contains("RESOLVE")) {
                    s = "Resolving server host";
                } else if (s.contains("SSL Handshake")) {
                    s = "<b><font color=#49C53C>SSL Handshake: TLS-ECDHE-RSA-WITH-AES-256-GCM-SHA384</font></b>";
                } else if (s.contains("WAIT_PROXY")) {
                    s = "Aguardando  proxy";
                } else if (s.contains("EVENT: WAIT")) {
                    s = "Aguardando resposta do servidor";
                } else if (s.contains("TO PROXY:")){
                    s = "Injetando";
                } else if (s.contains("FROM PROXY:")){
                    if (s.contains("HTTP/1.0 200 Connection established")||s.contains("HTTP/1.1 200 Connection established")) {
                        s = "<b>Status: 200 (Connection established)</b> Successful - The action requested by the client was successful.";
                    } else if (s.contains("HTTP/1.0 400 Bad Request") || s.contains("HTTP/1.1 400 Bad Request")) {
                        s = "<b>Status: 400 (Bad Request)</b> Successful - The action requested by the client was successful.";
                    } else {
                        // Any other proxy reply shows its last "--"-separated field, without the
                        // "FROM PROXY:" prefix, in bold. Example: "x -- FROM PROXY: HTTP/1.1 403
                        // Forbidden" gives "<b> HTTP/1.1 403 Forbidden</b>". A line without "--"
                        // stays whole.
                        String[] fields = s.split("--");
                        String lastField = fields[fields.length - 1];
                        s = lastField.replace("FROM PROXY:", "");
                        s = "<b>" + s + "</b>";
                    }
                } else if (s.contains("EVENT: RECONNECTING")){
                    s = "<b>Reconectando..</b>";
                } else if (s.contains("GET_CONFIG")) {
                    s = "Carregando configuração";
                } else if (s.contains("PUSH_REQUEST")) {
                    s = "Pushing request do servidor";
                } else if (s.contains("EVENT: AUTH_FAILED")) {
                    continue;
                } else if (s.contains("ASSIGN_IP")) {
                    s = "Obtendo IP";
                } else if (s.contains("CONNECTION_TIMEOUT")) {
                    s = "Conexão timeout";
                } else if (s.contains("EVENT: CONNECTED")) {
                    s = "<b><font color=#49C53C>Conectado</font></b>";
                    appendLog(s);
                    s = "Tunnel iniciado";
                } else if (s.contains("DISCONNECTED")) {
                    s = "<b><font color=#49C53C>Disconnected</font></b>";
                } else if (s.contains("OpenVPN Stop")){
                    serviceRunning = false;
                    s = "<b>[PARADO] Serviço parado </b>";
                } else {
                    continue;
                }
                appendLog(s);
            }
        }
    }


    /**
     * The request code is not checked. Any RESULT_OK, from the VPN consent screen or the overlay
     * permission screen, runs applyDnsSettings and therefore a reconnect attempt. A failure is
     * written to the app log rather than thrown.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
                try {
                    applyDnsSettings();
                } catch (Exception e){
                    appendLog("<b>Falha:</b> " + e);
                }
        }
    }

    @Override
    public void onBackPressed() {
        exitApp();
    }


    /**
     * Handles the start and stop buttons. Any click clears the pending profile and autostart,
     * which also stops a delayed finish queued by handleEvent.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // any button click nullifies pending profile and disables autostart state
        pendingProfile = null;
        autostartState = AutostartState.DISABLED;


        // Unlike applyDnsSettings, this path leaves ";" in "DNSCUSTOM". Trace for ";": the first
        // check loads device DNS and sets "socks" on. The second check neither matches nor reaches
        // the else-if, so "socks" stays on.
        if (id == R.id.start) {
            if (
                    NetworkState.isUsable(this)
            ) {
                if (prefs.getString("DNSCUSTOM", "").equals(";")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        loadLocalDns();
                    }
                    prefs.edit().putString("socks", "on").commit();
                } else {
                    prefs.edit().putString("socks", "off").commit();
                }
                if (prefs.getString("DNSCUSTOM", "").equals("0.0.0.0;0.0.0.0")) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        loadLocalDns();
                    }
                    prefs.edit().putString("socks", "on").commit();
                } else if (!prefs.getString("DNSCUSTOM", "").equals(";")) {
                    prefs.edit().putString("socks", "off").commit();
                }
                connectWithPin();
            }else {
                // Without a usable network the tunnel is not started, and only the DNSTT plugin is
                // stopped when the host is loopback.
                if (serverConfig.getHost().equals("127.0.0.1")) {
                    try {
                        try {
                            Thread.sleep(0);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        stopDnstt();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (id == R.id.stop) {
           // Repeats stopVpn's plugin and service shutdown but leaves ThreadService running.
           if (serverConfig.getHost().equals("127.0.0.1")) {
                try {
                    try {
                        Thread.sleep(0);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    stopDnstt();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            Intent intent = new Intent(MainActivity.this, OreoService.class);
           if (prefs.getInt("VPNTunMod", 0) == 2 || prefs.getInt("VPNTunMod", 0) == 0){
               startService(intent.setAction("STOP"));
           } else {
               setSshRunning(false);
                }
            prefs.edit().putString("open3", "off").commit();
            prefs.edit().putString("ativado","on").commit();
        }


    }
    /**
     * Compares the item id with a string resource id. The confirm action loads the "Network"
     * profile store, parses it as a JSONArray and saves it back as serialized text. A parse or
     * storage error is shown in a toast.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.string.delete_tweaks) {

            new AlertDialog.Builder(this, R.style.AlertDialogTheme)
                    .setTitle(prefs.getString("NetworkName", ""))
                    .setMessage("Are you sure, you want to delete this item?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                ProfileManager profilemanager = new ProfileManager(MainActivity.this, "Network");
                                String data = profilemanager.load();
                                JSONArray jsonArray = new JSONArray(data);
                                profilemanager.save(jsonArray.toString());
                            } catch (Exception ex) {
                                //if an error occurs show the error in toast
                                showToast("Error: " + ex.getMessage());
                            }
                        }
                    })
                    .setNegativeButton("No", null)
                    .create()
                    .show();


        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Assigns prefs, clientPrefs, serverConfig, prefUtil and appContext. Almost every other method
     * reads these, so they must be set before button clicks or page commands are handled.
     * setContentView comes first because setupWebView and the findViewById calls need the layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        getWindow().getDecorView().setBackgroundColor(Color.BLACK);


        Log.d("MainActivity", String.format("CLI: onCreate intent=%s", intent.toString()));
        setContentView(R.layout.activity_main);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setupWebView();
        }


        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        /* Exception Handler for logging crashes */
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

        // Registers this activity with both services, so their status reaches onStatus and
        // onRefresh.
        SSHCoreService.addStatusListener(this);
        OreoService.setStatusListener(MainActivity.this);

        prefs = MainApplication.getPreferences();
        clientPrefs = MainApplication.getNotificationPrefs();
        serverConfig = MainApplication.getServerConfig();
        prefUtil = new PrefUtil(clientPrefs);
        appContext = MainActivity.this;
        setupWindow();

        // Each pair writes false only when the stored value already reads false. The key becomes
        // explicitly present, and no read value changes.
        if (!prefs.getBoolean("keep_vpn",false))
            prefs.edit().putBoolean("keep_vpn",false).commit();
        if (!prefs.getBoolean("data_compression",false))
            prefs.edit().putBoolean("data_compression",false).commit();
        if (!prefs.getBoolean("no_dialog_password",false))
            prefs.edit().putBoolean("no_dialog_password",false).commit();
        if (!prefs.getBoolean("ipv6",false))
            prefs.edit().putBoolean("ipv6",false).commit();
        // Runs once: on first launch it sets Google DNS and the DNS forwarder, then stores
        // "startdns" false so later launches keep the user's DNS.
        if (prefs.getBoolean("startdns", true))
        {
            prefs.edit().putString("DNSCUSTOM", "8.8.8.8;8.8.4.4").commit();
            prefs.edit().putBoolean("dns_forwarder", true).commit();
            prefs.edit().putBoolean("dns_forwarder_key", true).commit();
            prefs.edit().putBoolean("startdns", false).commit();
        }
        PowerManager pm = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent batteryIntent = new Intent();
            // While the package named here is not exempt from battery optimization, every launch
            // opens the system request screen for it.
            if (!pm.isIgnoringBatteryOptimizations("atlantus.eclipse")) {
                batteryIntent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                batteryIntent.setData(Uri.parse("package:" + "atlantus.eclipse"));
                startActivity(batteryIntent);
            }
        }

        statusView = findViewById(R.id.status);
        final TextView configVersionView = findViewById(R.id.configVersion);

        startButton = findViewById(R.id.start);
        stopButton = findViewById(R.id.stop);
        startButton.setOnClickListener(this);
        stopButton.setOnClickListener(this);
        linkView = findViewById(R.id.textViewLink);
        linkView.setMovementMethod(LinkMovementMethod.getInstance());

        final TextView downloadView = findViewById(R.id.bytes_in_view);
        final TextView uploadView = findViewById(R.id.bytes_out_view);
        userPinInput = findViewById(R.id.userjomar);
        // The PIN and password fields load their saved values and commit on every edit, so
        // connectWithPin's "UserPin" check always sees what is typed.
        userPinInput.setText(prefs.getString("UserPin", ""));
        userPinInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                prefs.edit().putString("UserPin", s.toString()).commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
            }
        });
        passInput = findViewById(R.id.passjomar);
        passInput.setText(prefs.getString("Password", ""));
        passInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                prefs.edit().putString("Password", s.toString()).commit();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,int count) {
            }
        });

        // Popup menu: clear12 asks to clear app data and phone opens ProxySettings. Only clear12
        // and menu report the click as handled.
        menuButton = findViewById(R.id.btn_right_top);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(MainActivity.this, menuButton);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_s, popup.getMenu());
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.diasr:
                                break;
                            case R.id.clear12:
                                confirmClearData();
                                return true;
                            case R.id.phone:
                                Intent intent = new Intent(appContext, ProxySettings.class);
                                intent.setAction(Intent.ACTION_MAIN);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                appContext.startActivity(intent);
                                break;
                            case R.id.menu:
                                return true;
                            default:
                                break;
                        }
                        return false;
                    }
                });
                popup.show();
            }
        });
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        String payload = prefs.getString("Info","");
        if (payload.contains("Custom Payload")){
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_home, menu);
        // The phone item's check mark mirrors the "phone" preference that onOptionsItemSelected
        // writes.
        if (prefs.getBoolean("phone", false)){
            MenuItem checkable = menu.findItem(R.id.action_phone);
            checkable.setChecked(true);

        }
        return true;

    }

    @Override
    protected void onDestroy()
    {
        // When no tunnel is recorded as running, leaving the activity also asks the DNSTT plugin
        // to stop. stopDnsttService itself checks for the loopback host.
        if(serviceRunning == false){
            stopDnsttService();
        }
        Log.d("MainActivity", "CLI: onDestroy called");
        super.onDestroy();
    }

    /* Back key is handled by onBackPressed */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the default finish never runs and exitApp's
        // page call decides instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d("MainActivity", String.format("CLI: onNewIntent intent=%s", intent.toString()));
        setIntent(intent); // important because our autostart code looks at intent
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_phone:
                // Unchecking the item (it is checked now) opens ProxySettings and saves false.
                // Checking it only saves true.
                boolean phone = true;
                if (item.isChecked()) {
                    phone = false;
                    Intent intent = new Intent(appContext, ProxySettings.class);
                    intent.setAction(Intent.ACTION_MAIN);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    appContext.startActivity(intent);
                }
                item.setChecked(phone);
                prefs.edit().putBoolean("phone", phone).commit();
                break;
            case R.id.clear12:
                confirmClearData();
                break;
            case R.id.diasr:
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {

        if (OreoService.serviceRunning)
            initContext(this);

        // Refreshes the buttons from the services' static flags each time the activity returns to
        // the foreground.
        syncServiceState();
        super.onResume();
    }
    @Override
    protected void onStart()
    {
        // The service is started before it is bound, so it keeps running after onStop unbinds.
        super.onStart();
        final Intent i = new Intent(getApplicationContext(), TrafficService.class);
        startService(i);
        trafficBound = bindService(i, trafficConnection, Context.BIND_AUTO_CREATE);
        Log.d("MainActivity", "CLI: onStart");
        // Bit 2 of startFlags; together with post_bind's bit 1 it lets checkAutostart act.
        startFlags |= 2;

        // automatically finish on next connect if this is a switched autostart event
        if (autostartState == AutostartState.ENABLED)
        {
            // Marks an autostart switch that has lived through an onStart. handleEvent's
            // finish-on-connect check still applies to this state.
            autostartState = AutostartState.ENABLED_ACROSS_ONSTART;
        }

        final boolean active = is_active();
        // A true result means an autostart profile is queued and the app is inactive. The forced
        // connectProfile call then runs the profile selection for it.
        if (checkAutostart(active))
        {
            connectProfile(active, 0x10000, null);
        }
    }

    @Override
    protected void onStop()
    {
        Log.d("MainActivity", "CLI: onStop");
        super.onStop();
        super.onStop();
        // Unbinds only while bound, since unbinding a connection that is not bound throws
        // IllegalArgumentException.
        if (trafficBound) {
            unbindService(trafficConnection);
            trafficBound = false;
        }
    }

    /**
     * The base class's hook after binding. It sets bit 1 of startFlags and tries autostart. The
     * result is not used here, so a queued profile waits for onStart or a disconnect event. It
     * then replays the last events so that the UI and profile state catch up with a service that
     * is already running.
     */
    @Override
    protected void post_bind()
    {
        Log.d("MainActivity", "CLI: post bind");

        startFlags |= 1;
        final boolean active = is_active();
        checkAutostart(active);
        refreshLastEvents();

    }

}
