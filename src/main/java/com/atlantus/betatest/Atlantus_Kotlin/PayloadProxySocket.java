/*
 * Supplies InjectorSocket's steps for TLS with a payload: open reuses SslProxySocket.connectTls
 * with no local address. Unlike HttpProxySocket, an empty Payload sends nothing instead of falling
 * back to the client's own request.
 */
package com.atlantus.betatest.Atlantus_Kotlin;

import java.io.IOException;
import java.net.Socket;

/** TLS straight to the server with the SNI Sni, then the Payload setting, if any. */
public class PayloadProxySocket extends InjectorSocket {

    public PayloadProxySocket(Socket client) {
        super(client);
    }

    @Override
    Socket open(String host, int port) throws IOException {
        return SslProxySocket.connectTls(host, port, null);
    }

    @Override
    String payload(String request) {
        return prefs.getString("Payload", "");
    }
}
