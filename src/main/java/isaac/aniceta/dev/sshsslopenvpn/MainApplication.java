/*
 * Keeps the single Application instance in a static field at onCreate, so static helpers anywhere
 * can reach the context and the settings. Every getter depends on onCreate having run.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.atlantus.betatest.Atlantus_pBoz_beta.ServerConfig;

/** The application: holds the settings every part of the app shares. */
public class MainApplication extends Application {

    private static MainApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Android runs this before any activity or service of the app is created, so those
        // components can use the getters.
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }

    /** The settings the page saves. */
    public static SharedPreferences getPreferences() {
        // The default preferences are shared across the process, so a change made through one
        // caller is seen by all others.
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    /** Notification and client settings. */
    public static SharedPreferences getNotificationPrefs() {
        return instance.getSharedPreferences("notification", MODE_PRIVATE);
    }

    public static ServerConfig getServerConfig() {
        // Each call returns a new wrapper, but it reads the settings lazily and so always sees the
        // current values.
        return new ServerConfig(getPreferences());
    }
}
