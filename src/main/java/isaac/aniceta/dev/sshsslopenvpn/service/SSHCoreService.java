/*
 * Runs an SSH tunnel as an Android service that is driven by "START" and "STOP" intents.
 * restartTunnel either starts the inject thread or posts message 1 to controlHandler. The inject
 * thread listens on httpProxyPort and relays each client through a proxy, payload or SSL socket.
 * connectInBackground runs connectSsh, which builds a Trilead Connection, checks the host key
 * against known_hosts, authenticates and opens port forwards. statusHandler turns status codes
 * into the static flags, listener calls and the notification. Connection loss goes through
 * ConnectionMonitorImpl to reconnect or disconnect, and the flags and preferences such as VPNMod
 * and "parar" decide which path runs.
 */
package isaac.aniceta.dev.sshsslopenvpn.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.ProxyInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;

import com.atlantus.betatest.Atlantus_6nPD_beta.NetworkState;
import com.atlantus.betatest.Atlantus_D7Vk_beta.AppLog;
import com.atlantus.betatest.Atlantus_Kotlin.HttpProxySocket;
import com.atlantus.betatest.Atlantus_Kotlin.SocketRelayThread;
import com.atlantus.betatest.Atlantus_Kotlin.SslProxySocket;
import com.atlantus.betatest.Atlantus_Kotlin.PayloadProxySocket;
import com.atlantus.betatest.Atlantus_QePD_beta.ProxyDataSimple;
import com.atlantus.betatest.Atlantus_QePD_beta.ProxyDataWithAuth;
import com.atlantus.betatest.Atlantus_m2pl_beta.NotificationFactory;
import com.atlantus.betatest.Atlantus_pBoz_beta.ServerConfig;
import com.atlantus.betatest.Atlantus_pBoz_beta.StatusListener;
import com.atlantus.betatest.Atlantus_qiVp_beta.DialogHelper;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.ConnectionMonitor;
import com.trilead.ssh2.DynamicPortForwarder;
import com.trilead.ssh2.HTTPProxyData;
import com.trilead.ssh2.InteractiveCallback;
import com.trilead.ssh2.KnownHosts;
import com.trilead.ssh2.LocalPortForwarder;
import com.trilead.ssh2.ServerHostKeyVerifier;

import isaac.aniceta.dev.sshsslopenvpn.MainActivity;
import isaac.aniceta.dev.sshsslopenvpn.MainApplication;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.openvpn.openvpn.OpenVPNService;

import svpn.tech.R;

/**
 * The class implements InteractiveCallback, so the same instance answers keyboard-interactive
 * prompts through replyToChallenge and is passed as the callback argument to ProxyDataWithAuth.
 */
public class SSHCoreService extends Service implements InteractiveCallback
{


	/**
	 * The map is used as a set, and every value is 1. It is static, so listeners added before a
	 * service instance exists are still notified. ConcurrentHashMap lets the main thread iterate
	 * it while another thread adds a listener, without an exception.
	 */
	private static ConcurrentHashMap<StatusListener, Object> statusListeners = new ConcurrentHashMap<>();
    private  SharedPreferences prefs;
    private SharedPreferences settings;
	private ServerConfig serverConfig;

    /**
     * These static flags are written by statusHandler, onStartCommand and reconnectAfterError, and
     * are read from outside through the refresh callbacks.
     */
    public static boolean serviceRunning;
	public static boolean connected;

	/**
	 * These fields hold only the relay pair for the most recently accepted client, and
	 * closeSockets interrupts that pair.
	 */
	private SocketRelayThread clientRelay;
	private SocketRelayThread serverRelay;

	private LocalPortForwarder localForwarder;

	private Connection connection;
	/**
	 * This forwarder sends local port 8053 over SSH to port 80 of the ping_server setting. It is
	 * created by setupForwarders and closed by closeConnection.
	 */
	private LocalPortForwarder pingForwarder;

	private DynamicPortForwarder dynamicForwarder;
	/**
	 * This socket is static and is replaced for each accepted client. closeSockets closes
	 * whichever socket was set last.
	 */
	private static Socket tunnelSocket = null;

	private Socket clientSocket;
	private ServerSocket serverSocket;

	private Thread injectThread;
	private Thread pingThread;
	/**
	 * reconnectLoopActive and reconnecting make connectionLost and reconnect return early while an
	 * attempt is running. stopping is set to true only by STOP, and nothing in this class clears
	 * it. tunnelActive becomes true after connect succeeds and false in disconnect, and both ping
	 * loops stop when it is false.
	 */
	private boolean reconnectLoopActive = false;
	private boolean stopping = false;
	private boolean reconnecting = false;
	private boolean tunnelActive = false;

	private PowerManager.WakeLock wakeLock;
	private HTTPProxyData httpProxyData;
	private Notification.Builder notificationBuilder;
	private NotificationManager notificationManager;

	private final String channelId = "ssh_notif";
	private final String channelName = "SSH Notification";
	private final String channelDescription = "Notification showing if the SSH Protocol is running";
	private final String passwordAuthMethod = "password";
	private final String keyboardAuthMethod = "keyboard-interactive";
	Runnable injectRunnable;
	/**
	 * What 1 starts an SSH connection, and any other what closes it.
	 */
	private Handler controlHandler;
	@SuppressLint("HandlerLeak")
	final Handler statusHandler;
	/**
	 * These handlers are created without an explicit Looper, so they bind to the thread that
	 * constructs the service, which for a Service is the main thread.
	 */
	private Handler mainHandler = new Handler();
	private String lastNetworkError = null;
	private int httpProxyPort = 8083;
	/**
	 * The value -1 means no ping has been measured yet. Only the first successful ping is stored,
	 * and nothing resets the value, so it keeps the first value measured by this instance.
	 */
	private long pingMillis = -1;

	public SSHCoreService() {


		this.injectRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					// If binding fails, the catch below ends the thread before message 1 is sent,
					// so no SSH connection is started.
					serverSocket = new ServerSocket(httpProxyPort);
					serverSocket.setReuseAddress(true);
					logMessage("Aguardando conexao de entrada");
					controlHandler.sendEmptyMessage(1);
					// The loop ends only when accept or a socket call throws, for example when
					// closeSockets or a new "START" closes serverSocket.
					while (true) {
						clientSocket = serverSocket.accept();
						clientSocket.setSoTimeout(0);
						// Mode 0 wraps the client in HttpProxySocket. Mode 3 uses
						// PayloadProxySocket when the Ssl preference is empty and SslProxySocket
						// otherwise. restartTunnel and startPayload start this thread only in
						// those two modes.
						if (prefs.getInt("VPNMod",0) == 0) {
							tunnelSocket = new HttpProxySocket(clientSocket).toSocket();
						} else if (prefs.getInt("VPNMod",0) == 3) {
							if (prefs.getString("Ssl","").equals("")) {
								tunnelSocket = new PayloadProxySocket(clientSocket).toSocket();
							} else {
								tunnelSocket = new SslProxySocket(clientSocket).toSocket();
							}
						}
						if (clientSocket != null) {
							clientSocket.setKeepAlive(true);
						}
						if (tunnelSocket != null) {
							tunnelSocket.setKeepAlive(true);
						}
						// A client with no tunnel is closed at once. A connected tunnel gets one
						// daemon relay per direction, so the relays never keep the process alive.
						if (tunnelSocket == null) {
							clientSocket.close();
						} else if (tunnelSocket.isConnected()) {
							clientRelay = new SocketRelayThread(clientSocket, tunnelSocket, true);
							serverRelay = new SocketRelayThread(tunnelSocket, clientSocket, false);
							clientRelay.setDaemon(true);
							clientRelay.start();
							serverRelay.setDaemon(true);
							serverRelay.start();
						}
					}
				} catch (Exception ex) {
				}
			}
		};
		this.controlHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// The close runs on its own thread because closeConnection does network closes and
				// takes the service lock, and neither should block the main thread.
				if (message.what != 1) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							closeConnection();
						}
					}).start();
				} else {
                    statusHandler.sendEmptyMessage(3); //CONNECTING
                    // When the VPNTunMod preference is 3, the status changes to connecting but no
                    // SSH connection is started from here.
                    if (prefs.getInt("VPNTunMod",0) != 3) {
                        connectInBackground();
                    }
                }
			}
		};
		this.statusHandler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				int i = message.what;
				if (i != 1) {
					if (i == 2) {
						serviceRunning = false;
						connected = false;
						refreshListeners();
						notifyStatus("Desconectado");
						logMessage("<b>Desconectado");
						// On disconnect the flags are cleared before the listeners refresh, so the
						// listeners read the new state.
						NetworkState.setActive(true);
						hideNotification();
					} else if (i == 3) {
                        serviceRunning = true;
                        refreshListeners();
						notifyStatus("Conectando...");
						updateNotification(R.drawable.ic_stat_vpn_outline, "Conectando...");
					}
				} else {
                    // This undoes the "on" value that reconnect writes to sshreconnect while it
                    // waits for a usable network.
                    if (prefs.getString("sshreconnect","").equals("on")) {
                        prefs.edit().putString("sshreconnect", "off").commit();
                    }
                    serviceRunning = true;
                    connected = true;
                    refreshListeners();
					notifyStatus("Conectado");
					updateNotification(R.drawable.ic_stat_vpn, "Conectado");
				}
				super.handleMessage(message);
			}
		};
	}

	/**
	 * The method is synchronized on the service, so closes from the handler thread, the stop
	 * thread and connectSsh don't interleave. The forwarders close before the connection, and each
	 * close has its own catch so one failure doesn't skip the rest. Every field is null-checked
	 * and then nulled, so repeated calls are harmless.
	 */
	private void closeConnection() {
		synchronized (this) {
			closeLocalForwarder();
			try {
				if (dynamicForwarder != null) {
					dynamicForwarder.close();
					dynamicForwarder = null;
				}
			}
			catch (Exception e) {
			}
			try {
				if (pingForwarder != null) {
					pingForwarder.close();
					pingForwarder = null;
				}
			}
			catch (Exception e) {
			}
			if (connection != null) {
				connection.close();
				connection = null;
			}
			// Interrupting the ping thread ends its sleep, and pingOnce then throws
			// InterruptedException, which ends its loop.
			if (pingThread != null) {
				pingThread.interrupt();
				pingThread = null;
			}
			return;
		}
	}

	/**
	 * closeConnection, reconnect and stopTunnelInBackground all call this method.
	 */
	void closeLocalForwarder() {
		try {
			if (localForwarder != null) {
				localForwarder.close();
				localForwarder = null;
			}
		}
		catch (Exception e) {
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public class LocalBinder extends Binder {
		public SSHCoreService getService() {
			return SSHCoreService.this;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = MainApplication.getPreferences();
		settings = MainApplication.getNotificationPrefs();
		serverConfig = MainApplication.getServerConfig();
		notificationManager =
				(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	}

	/**
	 * The steps run in order. The wake lock is released and status 2 updates the UI.
	 * shutdownTunnel closes the relays and posts a close. Clearing tunnelActive stops both ping
	 * loops. Then the VPN service is torn down and a background thread closes everything again and
	 * stops the service. The doubled close is harmless because closeConnection null-checks each
	 * field.
	 */
	public void disconnect() {
		releaseWakeLock();
		statusHandler.sendEmptyMessage(2);
		shutdownTunnel();
		tunnelActive = false;
		setVpnService(false);
		stopTunnelInBackground();
	}

	public void notifyStatus(final String status)
	{
		// Status changes mostly come from background threads, so listeners are notified on the main thread.
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{

				// The map's iteration is weakly consistent, so a listener added during a broadcast
				// doesn't throw.
				for (Map.Entry<StatusListener, Object> entry : statusListeners.entrySet())
				{
					StatusListener listener = entry.getKey();
					listener.onStatus(status);
				}
			}
		});
	}


	@SuppressLint("DefaultLocale")
	@Override
	public String[] replyToChallenge(String name, String instruction, int numPrompts, String[] prompt, boolean[] echo) {
		// Each prompt containing "password" in any case gets the configured password, and the
		// other prompts stay null. For example, prompts ["Password: ", "Code: "] give [password,
		// null].
		String[] response = new String[numPrompts];
		for (int i = 0; i < numPrompts; ++i) {
			if (prompt[i].toLowerCase().contains("password")) {
				response[i] = serverConfig.getPassword(); }
		}
		return response;
	}

	class ConnectionMonitorImpl implements ConnectionMonitor {
		@Override
		public void connectionLost(Throwable reason) {
			// Losses reported while a reconnect is running or after "STOP" are ignored.
			if(reconnecting || stopping || reconnectLoopActive) {
				return;
			}
			if (reason != null) {
				// The message is compared as a substring, and String.valueOf turns a null message
				// into "null" so no comparison throws. This branch has no return, so after
				// reconnect returns, the "parar" check below also runs.
				if (String.valueOf(reason.getMessage()).contains("There was a problem during connect")) {
					reconnect();
				} else if (String.valueOf(reason.getMessage()).contains("Closed due to user request")) {
					return;
				} else if (String.valueOf(reason.getMessage()).contains("The connect timeout expired")) {
					disconnect();
					return;
				} else if (String.valueOf(reason.getMessage()).contains("Illegal packet size")) {
					// This case writes bb as "bc" and, when keep_vpn is set, also writes "parar"
					// as "sim". A later connect failure then disconnects instead of retrying.
					prefs.edit().putString("bb", "bc").commit();
					if (prefs.getBoolean("keep_vpn", true)) {
						prefs.edit().putString("parar", "sim").commit();
					}
					disconnect();
					return;
				}
				// Any other message with a non-null reason reconnects unless "parar" is "sim". A
				// null reason always disconnects.
				if (prefs.getString("parar", "").equals("sim")) {
					disconnect();
				} else {
					reconnect();
				}
				return;
			}
			disconnect();
		}

		public void onReceiveInfo(int port, String message) {
			// Only messages tagged 101 are logged, with newlines removed.
			if (port == 101) {
				logMessage("<b>Server Message:</b><br>" + message.replace("\n", ""));
			}
		}
	}


	public class HostKeyVerifierImpl implements ServerHostKeyVerifier {

		@Override
		public boolean verifyServerHostKey (String hostname, int port, String serverHostKeyAlgorithm, byte[] serverHostKey) throws Exception
		{

			// The fingerprint and algorithm are only logged. The decision comes from the
			// known_hosts check below.
			String fingerprint = KnownHosts.createHexFingerprint (serverHostKeyAlgorithm, serverHostKey);

			logMessage ("Host Fingerprint: " + fingerprint);
			logMessage ("Using Algorithm: " + serverHostKeyAlgorithm);

			// The key first seen for a server is kept in known_hosts and a different one is refused.
			// SLOWDNS servers all listen on 127.0.0.1, so they are told apart by their name server.
			String[] server = {"[" + (serverConfig.getHost().equals("127.0.0.1") ? serverConfig.getNameserver() : serverConfig.getHost()) + "]:" + serverConfig.getPort()};
			File knownHostsFile = new File(getFilesDir(), "known_hosts");
			KnownHosts knownHosts = new KnownHosts();
			// Without the file, the database is empty, so the first key seen for any server counts
			// as new.
			if (knownHostsFile.exists()) {
				knownHosts.addHostkeys(knownHostsFile);
			}
			switch (knownHosts.verifyHostkey(server[0], serverHostKeyAlgorithm, serverHostKey)) {
				case KnownHosts.HOSTKEY_IS_OK:
					return true;
				case KnownHosts.HOSTKEY_IS_NEW:
					// The new key is appended to the file, so the next connect to the same host
					// and port returns HOSTKEY_IS_OK.
					KnownHosts.addHostkeyToFile(knownHostsFile, server, serverHostKeyAlgorithm, serverHostKey);
					return true;
				// Any other result, such as a changed key, returns false. Trilead's connect then
				// throws, and connectSsh returns false.
				default:
					logMessage("<b>Host Key changed:</b> connection refused");
					return false;
			}
		}
	}

	public boolean connectSsh()
	{
		// Any earlier connection and its forwarders are closed first, so only one Connection is
		// ever held.
		closeConnection();
		try {

			if (serverConfig.getHost().equals("127.0.0.1")) {
				connection = new Connection(serverConfig.getHost(), Integer.parseInt(serverConfig.getPort()));
				if (prefs.getInt("VPNMod",0) == 0) {
					try {
						ProxyDataWithAuth proxyData = new ProxyDataWithAuth(serverConfig.getProxyHost(),
								Integer.parseInt(serverConfig.getProxyPort()), null, null, serverConfig.getLocalAddress(), false, this);
						connection.setProxyData(proxyData);
					} catch(Exception ex) {
						logMessage("Proxy Error: " + ex.getMessage());
					}
				}
			} else {
				if (prefs.getInt("VPNMod",0) == 0) {
					// If Integer.parseInt fails inside these inner tries, the error is only logged
					// and connection stays null. addConnectionMonitor then throws, and the outer
					// catch returns false.
					try {
						httpProxyData = new HTTPProxyData("127.0.0.1", httpProxyPort);
						connection = new Connection(serverConfig.getProxyHost(), Integer.parseInt(serverConfig.getProxyPort()));
						if (httpProxyData != null) {
							connection.setProxyData(httpProxyData);
						}
					} catch(Exception ex) {
						logMessage("Proxy Error: " + ex.getMessage());
					}
				} else if (prefs.getInt("VPNMod",0) == 3) {
					try {
						httpProxyData = new HTTPProxyData("127.0.0.1", httpProxyPort);
						connection = new Connection(serverConfig.getHost(), Integer.parseInt(serverConfig.getPort()));
						if (httpProxyData != null) {
							connection.setProxyData(httpProxyData);
						}
					} catch(Exception ex) {
						logMessage("Proxy Error: " + ex.getMessage());
					}
				} else {
					connection = new Connection(serverConfig.getHost(), Integer.parseInt(serverConfig.getPort()));
					setProxyData();
				}
			}
			connection.addConnectionMonitor(new ConnectionMonitorImpl());
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				ProxyInfo pi = cm.getDefaultProxy();
				if (pi != null) {
					logMessage("<b>Proxy:</b> " + String.format("%s:%d", pi.getHost(), pi.getPort()));
				}
			}
			// Trilead takes a 10000 ms connect timeout and a 20000 ms key-exchange timeout here. A
			// host key refusal, a timeout or a refused connection makes connect throw, and the
			// outer catch returns false.
			connection.connect(new HostKeyVerifierImpl(), 10000, 20000);
			tunnelActive = true;
			int attempt = 0;
			try {
				// Because of the attempt limit, authenticate runs exactly once. For example, with
				// attempt at 0 it authenticates, sleeps 1 s and sets attempt to 1. On the next
				// check the loop either sees completion or breaks.
				while (!connection.isAuthenticationComplete()) {
					if (attempt >= 1) {
						break;
					}
					authenticate();
					Thread.sleep(1000L);
					++attempt;
				}
			} catch(Exception e) {
				return false;
			}
			// Success writes "ab" to "aa" in modes 0 and 3 and then sets up the forwards. A
			// forward failure also returns false.
			if (connection.isAuthenticationComplete()) {
				if (prefs.getInt("VPNMod",0) == 0) {
					prefs.edit().putString("aa", "ab").commit();
				} else if (prefs.getInt("VPNMod",0) == 3) {
					prefs.edit().putString("aa", "ab").commit();
				}
				return setupForwarders();
			}
		} catch (Exception ex) {
			return false;
		}
		if (prefs.getBoolean("no_dialog_password", true)) {
			DialogHelper.show("DIALOGO ", "ERRO LOGIN DESATIVADO DIALOGO");
		} else {
			DialogHelper.show("DIALOGO ", "ERRO LOGIN  ATIVADO DIALOGO");
			logMessage("Não é possível autenticar - senha inválida");
			prefs.edit().putString("parar", "sim").commit();
			notifyStatus("Autenticação falhou");
			prefs.edit().putString("ativado", "on").commit();
			if (prefs.getInt("VPNMod",0) == 0) {
				prefs.edit().putString("aa", "aa").commit();
            } else if (prefs.getInt("VPNMod",0) == 3) {
                prefs.edit().putString("aa", "aa").commit();
            }
            if (serverConfig.getHost().equals("127.0.0.1")) {
                stopDnsttService();
            }
		}
		return false;
	}



	/**
	 * The method tears down the VPN service, waits 3 s and then polls for a network every 1 s. It
	 * clears the reconnect flags before restartTunnel so later losses can start a new reconnect.
	 * An interrupt during either sleep abandons the reconnect. reconnect calls it when keep_vpn is
	 * false.
	 */
	public void reconnectAfterError() {
		setVpnService(false);
		serviceRunning = false;
		try {
			Thread.sleep(3000L);
		} catch (InterruptedException ex) {
			return;
		}
		while (!isNetworkAvailable()) {
			logMessage("aguardando sinal de rede...");
			notifyStatus("aguardando sinal");
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				return;
			}
		}
		logMessage("<b>Reconectando...");
		notifyStatus("Reconectando");
		updateNotification(R.drawable.ic_connection_icon, "Reconnecting...");
		try {
			reconnecting = false;
			reconnectLoopActive = false;
			restartTunnel();
		} catch (Exception ex) {
			logMessage("Desconectado");
		}
	}

	private void reconnect() {
		// The check and set happen under the service lock, so concurrent callers start at most one
		// loop.
		synchronized (this) {
			if(reconnecting || stopping || reconnectLoopActive) {
				return;
			}
			reconnectLoopActive = true;
		}
		// A ping thread exists only after a successful connect, so the relays and forwarder are
		// closed only when a tunnel had been up.
		if (pingThread != null) {
			pingThread.interrupt();
			pingThread = null;
			closeSockets();
			closeLocalForwarder();
		}
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
			reconnectLoopActive = false;
			return;
		}
		// On a usable network the loop makes one attempt and returns. startPayload only starts a
		// thread or posts a message, so the loop exits whether or not the connection succeeds, and
		// later retries come from connectInBackground. Without a network it waits 2×300 = 600 ms
		// between checks, and after an attempt that throws it waits 3×300 = 900 ms.
		while (!stopping) {
			int delayFactor = 2;
			if (NetworkState.isUsable(this)) {

				delayFactor = 3;
				reconnecting = true;
				logMessage("<b>Reconectando...");
				notifyStatus("Reconectando");

				updateNotification(R.drawable.ic_connection_icon, "Reconectando...");

				try {
				  if (prefs.getBoolean("keep_vpn", true)) {
						startPayload();
					  } else {
						reconnectAfterError();
					}
					reconnecting = false;
					reconnectLoopActive = false;

					return;
				  } catch (Exception ex) {
					logMessage("<b>Desconectado");
					reconnecting = false;
				}
			} else {
				// This records the wait, and statusHandler clears it on the next successful
				// connect.
				if (prefs.getString("sshreconnect","").equals("off")) {
					prefs.edit().putString("sshreconnect","on").commit();
				}
				logMessage("Aguardando rede ultilizavel...");
				notifyStatus("aguardando rede");
				updateNotification(R.drawable.ic_stat_vpn_offline, "Aguardando rede...");
			}
			try {
				Thread.sleep(delayFactor * 300);
			} catch(InterruptedException ex) {
				reconnectLoopActive = false;
				return;
			}
		}
		reconnectLoopActive = false;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A sticky restart with no intent keeps the service without starting a tunnel.
		if (intent == null) {
			return START_STICKY;
		}
		switch (intent.getAction())
		{
			case "START":
			    // The previous listener is closed so the new inject thread can bind httpProxyPort
			    // again.
			    if (injectThread != null) {
			        injectThread.interrupt();
			        try {
			            if (serverSocket != null) {
			                serverSocket.close();
			            }
			        } catch (Exception ex) { }
                }
				prefs.edit().putString("sshreconnect","off").commit();
                // Mode 1 becomes mode 3 when Ssl is empty or contains "CONNECT". restartTunnel and
                // startPayload apply the same conversion.
                if (prefs.getInt("VPNMod", 0) == 1) {
                    if (prefs.getString("Ssl","").contains("CONNECT") || prefs.getString("Ssl","").equals("")) {
                        prefs.edit().putInt("VPNMod", 3).commit();
                    }
                }
                acquireWakeLock();
                refreshListeners();
                serviceRunning = true;
				// This notification also makes the service foreground, and later status updates
				// edit it.
				showErrorNotification(getConnectionLabel());
				logStartupInfo();
				restartTunnel();
				// restartTunnel only starts threads or posts messages, so "parar" is reset before
				// the connection attempt finishes and that attempt sees "nao".
				prefs.edit().putString("parar", "nao").commit();
				if (prefs.getBoolean("no_dialog_password", true)) {
					prefs.edit().putString("bb", "bb").commit();
				}
				return START_STICKY;
			case "STOP":
				// disconnect runs before stopping is set, so a monitor callback during the
				// teardown can still pass the stopping check. The "parar" and bb values written
				// afterwards keep the failure paths from retrying.
				releaseWakeLock();
				disconnect();
				stopping = true;
                prefs.edit().putString("parar", "sim").commit();
				prefs.edit().putString("bb", "bc").commit();
				if (prefs.getBoolean("no_dialog_password", true)) {
					if (prefs.getString("aa","").equals("aa")) {
						prefs.edit().putString("bb", "bc").commit();
					}
				}
				return START_STICKY;
		}
		return START_STICKY;
	}

	private void restartTunnel() {
	    if (prefs.getInt("VPNMod",0) == 1) {
			if (prefs.getString("Ssl","").contains("CONNECT") || prefs.getString("Ssl","").equals("")) {
				prefs.edit().putInt("VPNMod", 3).commit();
			}
		}
	    if (prefs.getBoolean("keep_vpn", true)) {

			setVpnService(true);

			if (prefs.getInt("VPNMod",0) == 0) {
				if (!serverConfig.getHost().equals("127.0.0.1")) {
					if (injectThread != null) {
						injectThread.interrupt();
					}
					injectThread = new Thread(injectRunnable, "mInjectThread");
					injectThread.start();
				} else {
					controlHandler.sendEmptyMessage(1);
				}
            } else if (prefs.getInt("VPNMod",0) == 3) {
				if (injectThread != null) {
					injectThread.interrupt();
				}
				injectThread = new Thread(injectRunnable, "mInjectThread");
				injectThread.start();
            } else {
				controlHandler.sendEmptyMessage(1);
			}
        } else {
			if (prefs.getInt("VPNMod",0) == 0) {
				if (injectThread != null) {
					injectThread.interrupt();
				}
				injectThread = new Thread(injectRunnable, "mInjectThread");
				injectThread.start();
            } else if (prefs.getInt("VPNMod",0) == 3) {
				if (injectThread != null) {
					injectThread.interrupt();
				}
				injectThread = new Thread(injectRunnable, "mInjectThread");
				injectThread.start();
            } else {
				controlHandler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * The method works like restartTunnel without keep_vpn and never touches the VPN service.
	 * reconnect uses it when keep_vpn is set, since the VPN stays up.
	 */
	private void startPayload() {
		if (prefs.getInt("VPNMod",0) == 1) {
			if (prefs.getString("Ssl","").contains("CONNECT") || prefs.getString("Ssl","").equals("")) {
				prefs.edit().putInt("VPNMod", 3).commit();
			}
		}
		if (prefs.getInt("VPNMod",0) == 0) {
			if (injectThread != null) {
				injectThread.interrupt();
			}
			injectThread = new Thread(injectRunnable, "mInjectThread");
			injectThread.start();
		} else if (prefs.getInt("VPNMod",0) == 3) {
			if (injectThread != null) {
				injectThread.interrupt();
			}
			injectThread = new Thread(injectRunnable, "mInjectThread");
			injectThread.start();
        } else {
			controlHandler.sendEmptyMessage(1);
		}
	}



    private void stopDnsttService() {
        if (serverConfig.getHost().toLowerCase().contains("127.0.0.1")) {
            try {
                Intent dnsttPlugin = new Intent();
                dnsttPlugin.putExtra("intent_stop_dnstt", "true");
                dnsttPlugin.setComponent(new ComponentName("app.rgn.dnsttplugin", "app.rgn.dnsttplugin.DNSTTService"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startForegroundService(dnsttPlugin);
                } else {
                    startService(dnsttPlugin);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

	public static void addStatusListener(StatusListener listener) {
		// Adding the same listener twice keeps one entry.
		if (!statusListeners.containsKey(listener)) {
			statusListeners.put(listener, 1);
		}
	}

	// Does nothing.
	public static void registerCallback(ServiceCallback callback) {
	}

	private void refreshListeners() {
        // Listeners are refreshed on the main thread, because callers include worker threads.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (StatusListener listener : statusListeners.keySet())
                {
                    listener.onRefresh();
                }
            }
        });
	}

    private String getConnectionLabel() {
        String label = "";
        int currentTunnel = prefs.getInt("VPNMod", 0);
        switch (currentTunnel){
            case 1:
                if (!serverConfig.getHost().equals("127.0.0.1")) {
                    label = "Proteção Ativada ➔";
                } else {
                    label = "SLOWDNS ";
				}
                break;
            case 2:
                if (!serverConfig.getHost().equals("127.0.0.1")) {
                    label = "Proteção Ativada ➔";
                } else {
                    label = "SLOWDNS ";
				}
                break;
            case 3:
                if (!serverConfig.getHost().equals("127.0.0.1")) {
                    label = "Proteção Ativada ➔";
                } else {
                    label = "SLOWDNS ";
				}
                break;
            case 0:
                label = "Proteção Ativada ➔";
                break;
        }
        return label;
    }

    private String getTunnelTypeLabel() {
        // For example, mode 3 with a non-empty Ssl, a remote host and Info containing "Custom
        // Payload" gives "PAYLOAD/SSL ➔ SSH (Custom Tweak)". An unknown mode returns "" without
        // the suffix.
        String tunnelLabel = "";

        String customPayloadLabel = "";
        if (prefs.getString("Info", "").contains("Custom Payload")) {
            customPayloadLabel = "(Custom Tweak)";
        }

        int currentTunnel = prefs.getInt("VPNMod", 0);
        switch (currentTunnel){
            case 1:
                if (!serverConfig.getHost().equals("127.0.0.1")) {
                    tunnelLabel = "TLS/SSL ➔ SSH ";
                } else {
                    tunnelLabel = "SLOWDNS ";
				}
                break;
            case 2:
                if (!serverConfig.getHost().equals("127.0.0.1")) {
                    tunnelLabel = "Direct SSH ";
                } else {
                    tunnelLabel = "SLOWDNS ";
				}
                break;
            case 3:
                if (prefs.getString("Ssl","").equals("")) {
                    if (serverConfig.getHost().equals("127.0.0.1")) {
                        tunnelLabel = "SLOWDNS ";
                    } else {
                        tunnelLabel = "TLS/SSL ➔ SSH ";
					}
                } else {
                    if (serverConfig.getHost().equals("127.0.0.1")) {
                        tunnelLabel = "SLOWDNS ";
                    } else {
                        tunnelLabel = "PAYLOAD/SSL ➔ SSH ";
					}
                }
                break;
            case 4:
                tunnelLabel = "PAYLOAD/SSL ➔ SSH ";
                break;
            case 0:
                tunnelLabel = "HTTP Proxy ➔ SSH ";
                break;
            default:
                return tunnelLabel;
        }
        return tunnelLabel + customPayloadLabel;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setCategory(Notification.Builder builder, String channelId) {
        // The category is whatever string the caller passes, here "service". setLocalOnly keeps
        // the notification from being bridged to other devices.
        builder.setCategory(channelId);
        builder.setLocalOnly(true);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void applyLegacyOptions(int notificationFlag, Notification.Builder builder) {
        // Both builder methods are looked up by reflection and skipped when the flag is 0. Any
        // lookup or call failure is only logged, so the notification still posts.
        if (notificationFlag != 0) {
            try {
                Method method = builder.getClass().getMethod("setPriority", int.class);
                method.invoke(builder, notificationFlag);
                Method method2 = builder.getClass().getMethod("setUsesChronometer", boolean.class);
                method2.invoke(builder, true);
            } catch (NoSuchMethodException | IllegalArgumentException | InvocationTargetException | IllegalAccessException e) {
                logMessage(e.getMessage());
            }
        }
    }

    private void logStartupInfo()
    {
        // The active flag is set on NetworkState before the local IP is read for the log.
        NetworkState.setActive(true);
        logMessage(String.format("Local IP: %s", NetworkState.getLocalIp()));
        logMessage("<b>Tipo de tunnel </b>" + getTunnelTypeLabel());
        logMessage("Listando configuração");
        logMessage("Iniciando serviço de Tunnel");
        logMessage(prefs.getBoolean("data_compression", true) ? "Compressão SSH ativada" : "Compressão SSH desativada");
    }

    private void releaseWakeLock()
    {
        if (wakeLock != null)
        {
            // Releasing only a held lock avoids the exception that PowerManager throws when a lock
            // is released more times than acquired.
            if (wakeLock.isHeld())
            {
				Log.e("WAKELOCK", "is disabled");
                wakeLock.release();
            }
        }
    }

    private void acquireWakeLock() {
		// Any earlier lock is released first, so repeated "START" intents hold at most one lock.
		// The lock has no timeout and lasts until releaseWakeLock runs.
		releaseWakeLock();
		try {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(
					PowerManager.PARTIAL_WAKE_LOCK,
					"MyApp::SOCKS"
			);
			wakeLock.acquire();
		} catch (Exception e) {
			Log.d("WAKELOCK", e.getMessage());
		}
    }

    /**
     * Shows the foreground notification, titled with the given label.
     *
     * @param title - Notification title
     */
    private void showErrorNotification(String title)
    {
        // The builder is created once, and later calls change nothing while it exists, since
        // updateNotification edits it instead. With show_notification off, startForeground is
        // never called.
        if (settings.getBoolean("show_notification", true))
        {
            if (notificationBuilder == null)
            {
                Intent intent = new Intent(this, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                this.notificationBuilder =
                        NotificationFactory.create(this, notificationManager,
												   false, false, NotificationManager.IMPORTANCE_LOW,
												   channelId, channelName, channelDescription);


                notificationBuilder.setContentIntent(pendingIntent);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					notificationBuilder.setSmallIcon(R.drawable.ic_atlantus);
					notificationBuilder.setColor(Color.TRANSPARENT);
					} else {
					notificationBuilder.setSmallIcon(R.drawable.ic_atlantus);

				}
				// The starting content text is always the same fixed string, and
				// updateNotification replaces it with the live status.
				notificationBuilder.setContentTitle(title+" | "+getString(R.string.app_name)).setContentText("STATUS: erro na payload")

						.setAutoCancel(true)
						.setOngoing(true)

						.setWhen((new Date()).getTime());

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					applyLegacyOptions(Notification.PRIORITY_MAX, notificationBuilder);
				}
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					setCategory(notificationBuilder, "service");
                }
				// Id 123 is shared by notify, startForeground and cancel, so every update replaces
				// the same notification.
				notificationManager.notify(123, notificationBuilder.getNotification());
				startForeground(123, notificationBuilder.getNotification());
            }
        }
    }

    private void updateNotification(int icon, String message)
    {
        if (this.settings.getBoolean("show_notification", true))
        {
            // Nothing happens until showErrorNotification has created the builder. Each update
            // also calls startForeground again, which keeps the service foreground after
            // hideNotification.
            if (notificationBuilder != null)
            {

				if (message.contains("Conectado")) {
					notificationBuilder.setTicker("Conectado");
				}
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					notificationBuilder.setSmallIcon(icon);
					notificationBuilder.setColor(Color.TRANSPARENT);

				} else {
					notificationBuilder.setSmallIcon(icon);
				}
                notificationBuilder.setContentText(message);
				notificationManager.notify(123, notificationBuilder.getNotification());
				startForeground(123, notificationBuilder.getNotification());
            }
        }
    }

    private void hideNotification()
    {
        if (this.settings.getBoolean("show_notification", true))
        {
            if (this.notificationBuilder != null)
            {
                (new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {


						// STOP_FOREGROUND_DETACH leaves the service without foreground status and
						// then cancel removes the notification. The builder stays set, so a later
						// updateNotification shows it again.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							stopForeground(STOP_FOREGROUND_DETACH);

						} else {
							stopForeground(false);
						}
                        SSHCoreService.this.notificationManager.cancel(123);
                    }
                })).start();
            }
        }
    }

	private void startPingLoop(final int period) throws Exception {
		// The method throws when no tunnel is up, and connectInBackground ignores that exception.
		if (!tunnelActive) {
			throw new Exception();
		}
		pingThread = new Thread()
		{
			private synchronized void pingOnce() throws InterruptedException
			{
				try
				{
					// With no connection the thread stops. Any ping error is swallowed, and the
					// loop goes on to the sleep.
					if (connection == null)
					{
						throw new InterruptedException();
					}
					long start = System.currentTimeMillis();
					connection.ping();
					long ping = System.currentTimeMillis() - start;
					if (pingMillis < 0)
					{
						pingMillis = ping;
					}
				}
				catch (Exception e)
				{
				}
				// A period of 0 pings again at once with no pause, and a negative period stops
				// after one ping. For example, 3 pings and then sleeps 3000 ms.
				if (period == 0)
				{
					return;
				} else if (period > 0)
				{
					Thread.sleep(period * 1000);
				} else
				{
					throw new InterruptedException();
				}
			}

			@Override
			public void run()
			{
				while (tunnelActive)
				{
					try
					{
						pingOnce();
					} catch (InterruptedException ex)
					{
						break;
					}
				}
			}
		};
		pingThread.start();
	}


    public boolean isNetworkAvailable() {
		boolean result = true;
		ConnectivityManager connMgr = (ConnectivityManager)
				getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();

		// The result is false only when no network is active. lastNetworkError keeps its first
		// value because nothing here clears it.
		if (networkInfo == null) {
			// There are no active networks.
			result = false;
			if (lastNetworkError == null) {
				lastNetworkError = "falhou";
			}
		}
		return result;
	}

	void stopTunnelInBackground() {
        (new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // The connection closes before stopSelf, so the forwards and SSH session are gone
                // before the service ends.
                closeConnection();
				if (prefs.getInt("VPNMod",0) == 0 || prefs.getInt("VPNMod",0) == 3) {
					closeLocalForwarder();
				}
                stopSelf();
                hideNotification();
            }
        })).start();
    }


	private boolean setupForwarders() {
		try {
			// Both forwards run over the authenticated SSH session. Local port 8053 goes to the
			// ping_server setting on port 80, and port 1080 is a dynamic SOCKS forward. If the
			// second forward fails, the first stays open until the next closeConnection.
			pingForwarder = connection.createLocalPortForwarder(8053, settings.getString("ping_server", "clients3.google.com"), 80);
			dynamicForwarder = connection.createDynamicPortForwarder(1080);
			logMessage("Forward Successo");
		}
		catch (Exception e) {
			logMessage(e.toString());
			return false;
		}
		return true;
	}


	void closeSockets() {
		// Only modes 0 and 3 use the listener and relays. Closing serverSocket makes accept throw,
		// which ends the inject loop. Each mode's closes share one try, so the first exception
		// skips the closes after it.
		if (prefs.getInt("VPNMod",0) == 0) {
			try {
				if (clientRelay != null) {
					clientRelay.interrupt();
					clientRelay = null;
				}
				if (serverRelay != null) {
					serverRelay.interrupt();
					serverRelay = null;
				}
				if (serverSocket != null) {
					serverSocket.close();
					serverSocket = null;
				}
				if (clientSocket != null) {
					clientSocket.close();
					clientSocket = null;
				}
				if (tunnelSocket != null) {
					tunnelSocket.close();
					tunnelSocket = null;
				}
				if (injectThread != null) {
					try {
						injectThread.interrupt();
					} catch (Exception ex) {}
				}
			} catch (Exception ex) { }
		} else if (prefs.getInt("VPNMod",0) == 3) {
			try {
				if (clientRelay != null) {
					clientRelay.interrupt();
					clientRelay = null;
				}
				if (serverRelay != null) {
					serverRelay.interrupt();
					serverRelay = null;
				}
				if (serverSocket != null) {
					serverSocket.close();
					serverSocket = null;
				}
				if (clientSocket != null) {
					clientSocket.close();
					clientSocket = null;
				}
				if (tunnelSocket != null) {
					tunnelSocket.close();
					tunnelSocket = null;
				}
				if (injectThread != null) {
					try {
						injectThread.interrupt();
					} catch (Exception ex) {}
				}
			} catch (Exception ex) { }
		}
	}

	private void setProxyData()
	{
		// Mode 1 attaches ProxyDataSimple to host:port with the local address. Mode 2 attaches
		// ProxyDataWithAuth only when a local address is set. Any other mode, or a creation
		// failure, leaves the connection with no proxy.
		switch (prefs.getInt("VPNMod",0))
		{
			case 1:
				try
				{
					ProxyDataSimple proxyData = new ProxyDataSimple(serverConfig.getHost(), Integer.parseInt(serverConfig.getPort()), serverConfig.getLocalAddress());
					connection.setProxyData(proxyData);
				}
				catch (Exception ex)
				{
					logMessage("Proxy Erro: " + ex.getMessage());
				}
				break;
			case 2:
				if (serverConfig.getLocalAddress() == null) {
					break;
				}
				try
				{
					ProxyDataWithAuth proxyData = new ProxyDataWithAuth(serverConfig.getHost(), Integer.parseInt(serverConfig.getPort()), null, null, serverConfig.getLocalAddress(), true, this);
					connection.setProxyData(proxyData);
				}
				catch (Exception ex)
				{
					logMessage("Proxy Erro: " + ex.getMessage());
				}
		}
	}
	/**
	 * The intent opens MainActivity, the same as the pending intent that showErrorNotification
	 * builds.
	 */
	public static PendingIntent createContentIntent(Context context) {
		return PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private void shutdownTunnel()
	{
		// The relays close first, and then message 0 makes controlHandler close the SSH connection
		// on its own thread.
		if (prefs.getInt("VPNMod",0) == 0 || prefs.getInt("VPNMod",0) == 3) {
			closeSockets();
		}
		controlHandler.sendEmptyMessage(0);
	}

    private void connectInBackground() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				statusHandler.sendEmptyMessage(3); //CONNECTING
				// This local variable hides the static connected field, which statusHandler sets
				// when it handles message 1.
				boolean connected = connectSsh();
				if (connected) {
					logMessage("<b>Conectado");
					statusHandler.sendEmptyMessage(1); //CONNECTED
					if (prefs.getBoolean("keep_vpn", true)) {
						logMessage("Keep ServiceVPN ON");
					} else {
						// With keep_vpn set, restartTunnel has already started the VPN service.
						// Otherwise it starts here, only after SSH is up.
						setVpnService(true);
						logMessage("Keep ServiceVPN OFF");
					}
					try {
						startPingLoop(3);
					} catch (Exception e) {}
					(new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							while (tunnelActive)
							{
								try
								{
									Thread.sleep(1000);
								} catch (InterruptedException ex)
								{
									return;
								}
								if (pingMillis > 0)
								{
									logMessage(String.format("Ping : %d ms", pingMillis));
									return;
								}
							}
						}
					})).start();
					return;
				} else if (!prefs.getBoolean("keep_vpn", true)) {
					if (prefs.getBoolean("no_dialog_password", true)) {
                        try
                        {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {}
                        if (prefs.getString("bb","").equals("bc")) {
                            disconnect();
                            return;
                        }
						closeSockets();
						if (prefs.getString("parar","").equals("sim")) {
							disconnect();
						} else {
							reconnect();
						}
                    } else {
						disconnect();
					}
				} else {
					// With keep_vpn set, it waits 1 s, closes the relays and lets "parar" choose.
					// A "sim" written by connectSsh's login failure path therefore disconnects.
					try {
						Thread.sleep(1000); } catch (InterruptedException e) {}
					closeSockets();
					if (prefs.getString("parar","").equals("sim")) {
						disconnect();
					} else {
						reconnect();
					}
                }
			}
		}).start();
	}

	/**
	 * The VPN service is only torn down when OpenVPNService.isRunning is set. Any failure to start
	 * it is only logged.
	 */
	private void setVpnService(boolean enable) {
		try {
			if (enable) {
				startService((new Intent(this, OpenVPNService.class)).setAction("ESTABLISH_SERVICE_BUILDER"));
			} else if (OpenVPNService.isRunning) {
				startService((new Intent(this, OpenVPNService.class)).setAction("DESTROY_SERVICE_BUILDER"));
			}
		} catch (Exception e) {
			logMessage("Algo deu errado no serviço vpn.");
		}
	}

	private void authenticate() {
		try {
			// The method tries no authentication first, then the password if the server offers it,
			// then keyboard-interactive, which answers through replyToChallenge. A rejected
			// password falls through to keyboard-interactive. It never reports the result, so
			// connectSsh checks isAuthenticationComplete afterwards.
			if (connection.authenticateWithNone(serverConfig.getUsername())) {
				logMessage("nenhuma autenticação");
			} else {
				if (connection.isAuthMethodAvailable(serverConfig.getUsername(), passwordAuthMethod)) {
					logMessage("Username: " + serverConfig.getUsername());
					notifyStatus("Autenticando...");
					updateNotification(R.drawable.ic_stat_vpn_empty_halo, "Autenticando...");
					if (connection.authenticateWithPassword(serverConfig.getUsername(), serverConfig.getPassword())) {
						logMessage("Autenticando com senha");
						return;
					}
				}
				if (connection.isAuthMethodAvailable(serverConfig.getUsername(), keyboardAuthMethod) && connection.authenticateWithKeyboardInteractive(serverConfig.getUsername(), this)) {
					return;
				}
			}
		} catch (Exception ex) {
            logMessage("Algo deu errado na autenticação.");
        }
	}

	private void logMessage(String message) {
		// Messages reach AppLog.log unchanged, including their <b> markup.
		AppLog.log(message);
	}

}
