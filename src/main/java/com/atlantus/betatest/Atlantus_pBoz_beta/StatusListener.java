/*
 * Callback interface a tunnel service calls; the two-argument onStatus also says whether the
 * tunnel is connected, which is the form OreoService uses.
 */
package com.atlantus.betatest.Atlantus_pBoz_beta;

/**
 * Told of every state change of a tunnel service: onRefresh to read its flags again, onStatus
 * with the text to show.
 */
public interface StatusListener {

    void onRefresh();

    void onStatus(String state);

    void onStatus(String state, Boolean isConnected);
}
