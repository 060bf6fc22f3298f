/*
 * Stands in for Android's process under Robolectric. The constructor builds and creates every
 * service the manifest lists, then creates MainActivity. pump plays the system's part and repeats
 * until a pass finds nothing left to deliver; await repeats pump until a condition holds or time
 * runs out. sendcore calls the page bridge from another thread, as a WebView would, then pumps.
 * The services map, keyed by class name, is the only record of which services are alive: a start
 * creates a missing service, and stops or stopSelf remove it.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.IBinder;
import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import svpn.tech.R;

/**
 * Android's part under Robolectric: creates MainActivity, launches the app's other screens,
 * creates the app's services and delivers each start, stop and bind the app asks for, accepts the VPN consent dialog as the user would,
 * runs the main looper, and hands page commands to JSInterface on a thread of their own, as the
 * WebView does.
 */
public class Host {

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    /** Intents for services of other apps (the DNSTT plugin), which are not installed here. */
    public final List<Intent> foreign = new ArrayList<>();
    /** Every start delivered to the app's own services. */
    public final List<Intent> started = new ArrayList<>();
    /**
     * Insertion order keeps services in manifest order for creation and for the stopSelf scan; an
     * entry is removed when its service is destroyed.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /** The app's other screens, launched when it starts them. */
    public final List<Activity> screens = new ArrayList<>();

    public Host() throws Exception {
        // Services that are bound must exist when the bind is delivered.
        for (ServiceInfo info : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            // build registers each binder, taken from onBind on the instance not yet created,
            // before any onCreate runs, so a bind made in one service's onCreate already finds
            // another's binder.
            build(info.name);
        }
        for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
            service.create();
        }
        // setup carries the activity through create, start and resume and makes it visible, so the
        // page and its JavaScript interface exist when the constructor returns.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // This first pump delivers whatever the activity started during setup.
        pump();
    }

    private ServiceController<? extends Service> create(String name) throws Exception {
        return build(name).create();
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> build(String name) throws Exception {
        Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
        ServiceController<? extends Service> service = Robolectric.buildService(type);
        Intent intent = new Intent(app, type);
        // onBind is called before create; a service that returns null gets no binder registered,
        // so binds to it are not answered.
        IBinder binder = service.get().onBind(intent);
        if (binder != null) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), binder);
        }
        services.put(name, service);
        return service;
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> service = services.get(type.getName());
        // null when no live service of that class is in the map.
        return service == null ? null : (T) service.get();
    }

    /** Runs the main looper and delivers service starts and stops until nothing is left. */
    public void pump() throws Exception {
        boolean more = true;
        while (more) {
            // idle runs every task posted to the main thread first, so starts and stops those
            // tasks request are queued before the checks below.
            shadowOf(Looper.getMainLooper()).idle();
            more = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                more = true;
                String name = intent.getComponent().getClassName();
                // Intents for other packages are recorded and never delivered.
                if (!intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    foreign.add(intent);
                    continue;
                }
                started.add(intent);
                // A started service missing from the map, for example one destroyed earlier, is
                // built and created again before startCommand runs; flags are 0 and startId is
                // always 1.
                ServiceController<? extends Service> service = services.get(name);
                (service == null ? create(name) : service).withIntent(intent).startCommand(0, 1);
            }
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                // more is set only when a live service was actually destroyed, so a stop for an
                // unknown service cannot keep the loop going.
                more |= destroy(intent.getComponent().getClassName());
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // Only explicit activities of this app are launched; implicit or foreign ones are
                // taken off the queue and dropped.
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                    screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class), intent).setup().get());
                    more = true;
                }
            }
            // The VPN consent dialog: the user accepts it, after which prepare() asks no more.
            ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
            // Once the result below has been set, prepare returns null, so the consent branch
            // cannot match again.
            Intent consent = VpnService.prepare(app);
            // The pending request must equal the consent intent; any other request for a result is
            // left in the queue.
            if (request != null && consent != null && request.intent.filterEquals(consent)) {
                shadowOf(activity).getNextStartedActivityForResult();
                ShadowVpnService.setPrepareResult(null);
                // RESULT_OK is delivered to the activity just as a tap on the dialog's OK would
                // deliver it.
                shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
                more = true;
            }
            for (Map.Entry<String, ServiceController<? extends Service>> entry : new ArrayList<>(services.entrySet())) {
                // Services that called stopSelf are destroyed here, as the system would; iterating
                // a copy of the entries lets destroy remove from the map during the loop.
                if (shadowOf(entry.getValue().get()).isStoppedBySelf()) {
                    more |= destroy(entry.getKey());
                }
            }
        }
    }

    private boolean destroy(String name) {
        ServiceController<? extends Service> service = services.remove(name);
        if (service != null) {
            service.destroy();
        }
        return service != null;
    }

    /** Pumps until the condition holds or the time is up; returns the condition. */
    public boolean await(BooleanSupplier condition, long millis) throws Exception {
        // Each round pumps and then tests, sleeping 20 ms between rounds so background threads can
        // run; the condition is tested once more on return, so a timeout still reports the current
        // state.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            pump();
            if (condition.getAsBoolean() || System.currentTimeMillis() > end) {
                return condition.getAsBoolean();
            }
            Thread.sleep(20);
        }
    }

    /**
     * A connect command with the fields the tests vary; the OpenVPN ports are 1194 (UDP), 443 (SSL)
     * and the port given (TCP), the DNS 8.8.8.8;8.8.4.4 and the validity 30.
     */
    public static String nrixstart(int vpnMod, int vpnTunMod, String sni, String ssl, String payload,
                                   String proxy, String squidPort, String host, String port, String tcpPort,
                                   String user, String password, String cert) {
        // port appears twice in the joined string: once after host and again after the fixed "80"
        // and "443".
        return String.join("########", "nrixstart", "test", String.valueOf(vpnMod), String.valueOf(vpnTunMod),
                sni, ssl, payload, proxy, squidPort, host, port, "1194", "443", tcpPort, "80", "443", port,
                user, password, cert, "8.8.8.8", "8.8.4.4", "30");
    }

    public WebView page() {
        return activity.findViewById(R.id.easyos);
    }

    /** Sends one page command to JSInterface.sendcore from a bridge thread, then pumps. */
    public void sendcore(String command) throws Exception {
        final MainActivity.WebAppInterface js =
                (MainActivity.WebAppInterface) shadowOf(page()).getJavascriptInterface("JSInterface");
        // The call runs on its own thread named JavaBridge, and join waits for it, so work the
        // call posted to the main looper is still pending until the pump that follows runs it.
        Thread bridge = new Thread(() -> js.sendcore(command), "JavaBridge");
        bridge.start();
        bridge.join();
        pump();
    }
}
