/*
 * Stand-in for the OpenVPN engine's preference helper (outside code, not served by any registry).
 */
package net.openvpn.openvpn;

import android.content.SharedPreferences;

public class PrefUtil {

    private final SharedPreferences prefs;

    public PrefUtil(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public boolean get_boolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    public String get_string(String key) {
        return prefs.getString(key, null);
    }

    public void set_string(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }
}
