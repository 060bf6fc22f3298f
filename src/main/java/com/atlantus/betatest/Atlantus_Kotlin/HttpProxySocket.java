/*
 * Supplies InjectorSocket's two steps for the HTTP proxy mode: open ignores the server host and
 * port it is handed and connects to the proxy named by ServerProxy and SquidPort.
 */
package com.atlantus.betatest.Atlantus_Kotlin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/** The way to the server through the HTTP proxy ServerProxy:SquidPort, opened by the payload. */
public class HttpProxySocket extends InjectorSocket {

    public HttpProxySocket(Socket client) {
        super(client);
    }

    @Override
    Socket open(String host, int port) throws IOException {
        Socket socket = new Socket();
        // An empty or non-numeric SquidPort makes parseInt throw NumberFormatException, which
        // toSocket catches and logs before returning null; the connect gives up after 10 seconds.
        socket.connect(new InetSocketAddress(prefs.getString("ServerProxy", ""),
                Integer.parseInt(prefs.getString("SquidPort", ""))), 10000);
        return socket;
    }

    /** The Payload setting; without one the client's own request goes to the proxy. */
    @Override
    String payload(String request) {
        String payload = prefs.getString("Payload", "");
        return payload.isEmpty() ? request : payload;
    }
}
