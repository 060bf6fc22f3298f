/*
 * Answers two questions about the network through static methods that read the system afresh on
 * each call: whether Android reports a connected active network, and which IPv4 address the device
 * holds on a live, non-loopback interface. The only state kept between calls is one volatile flag,
 * which setActive writes.
 */
package com.atlantus.betatest.Atlantus_6nPD_beta;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/** What the tunnels ask of the network: is one usable, and this device's address. */
public class NetworkState {

    private static volatile boolean active;

    /** True when an active network is connected. */
    public static boolean isUsable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, so the null check
        // makes that case false instead of throwing.
        return info != null && info.isConnected();
    }

    /** The first IPv4 address of an interface that is up and not loopback, or null. */
    public static String getLocalIp() {
        try {
            // Interfaces are walked in the order the system lists them, and the first IPv4 address
            // found wins; IPv6 addresses are passed over, so a device with only IPv6 gets null.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while listing interfaces, such as a SocketException, gives null just as
            // finding no address does, so callers cannot tell the two apart.
            return null;
        }
        return null;
    }

    /** Marks whether a tunnel is watching the network. */
    public static void setActive(boolean isActive) {
        active = isActive;
    }
}
