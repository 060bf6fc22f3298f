/*
 * Wraps the given SharedPreferences with one getter per server field. Nothing is cached, so each
 * call reads the value stored at that moment, and a missing key gives an empty string.
 */
package com.atlantus.betatest.Atlantus_pBoz_beta;

import android.content.SharedPreferences;

import com.atlantus.betatest.Atlantus_6nPD_beta.NetworkState;

/**
 * The server settings that MainActivity.saveConnectionSettings stores, read when asked so that
 * each connect sees the last values saved.
 */
public class ServerConfig {

    private final SharedPreferences prefs;

    public ServerConfig(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public String getHost() {
        return prefs.getString("ServerHost", "");
    }

    public String getPort() {
        return prefs.getString("ServerPort", "");
    }

    public String getProxyHost() {
        return prefs.getString("ServerProxy", "");
    }

    public String getProxyPort() {
        return prefs.getString("SquidPort", "");
    }

    public String getUsername() {
        return prefs.getString("UserPin", "");
    }

    public String getPassword() {
        return prefs.getString("Password", "");
    }

    /** The DNSTT public key, sent in the Payload field. */
    public String getKey() {
        return prefs.getString("Payload", "");
    }

    /** The DNSTT name server, sent in the Sni field. */
    public String getNameserver() {
        return prefs.getString("Sni", "");
    }

    /** The first resolver of DNSCUSTOM ("dns1;dns2"). */
    public String getDns() {
        return prefs.getString("DNSCUSTOM", "").split(";", -1)[0];
    }

    /** This device's address, or null when it has none. */
    public String getLocalAddress() {
        // Unlike the other getters this does not read the settings; it queries the network
        // interfaces on each call.
        return NetworkState.getLocalIp();
    }
}
