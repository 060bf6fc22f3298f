/*
 * Opens the SSH library's connection, optionally bound to a local address, and either returns the
 * plain socket or tunnels through an HTTP proxy. In proxy mode it writes a CONNECT for the
 * hostname and port the library asks for. It reads the proxy's head with InjectorSocket.readHead
 * and returns the socket only after a 200 status.
 */
package com.atlantus.betatest.Atlantus_QePD_beta;

import android.content.Context;
import android.util.Base64;

import com.atlantus.betatest.Atlantus_Kotlin.InjectorSocket;
import com.trilead.ssh2.ProxyData;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The SSH library's way to the server from this device's address: straight to host:port when
 * direct, else through the HTTP proxy host:port with CONNECT (and Basic login when a user is given).
 */
public class ProxyDataWithAuth implements ProxyData {

    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final String localAddress;
    private final boolean direct;

    public ProxyDataWithAuth(String host, int port, String user, String password, String localAddress,
                             boolean direct, Context service) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.localAddress = localAddress;
        this.direct = direct;
    }

    @Override
    public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {
        Socket socket = new Socket();
        if (localAddress != null) {
            socket.bind(new InetSocketAddress(localAddress, 0));
        }
        // host and this.port are the proxy when not direct and the server when direct; the
        // parameter port hides the field, so "this." selects the stored one.
        socket.connect(new InetSocketAddress(host, this.port), connectTimeout);
        if (direct) {
            return socket;
        }
        // Unlike the proxy address, the CONNECT target is the hostname and port the SSH library
        // passes in.
        StringBuilder request = new StringBuilder("CONNECT " + hostname + ":" + port + " HTTP/1.0\r\n");
        // A null user sends no login; an empty user still sends one, encoding ":" followed by the
        // password.
        if (user != null) {
            // NO_WRAP keeps the Base64 text on one line so it cannot break the header; user "u"
            // and password "p" give "Proxy-Authorization: Basic dTpw".
            String login = Base64.encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP);
            request.append("Proxy-Authorization: Basic ").append(login).append("\r\n");
        }
        request.append("\r\n");
        socket.getOutputStream().write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
        socket.getOutputStream().flush();
        // Only the status line is checked; the rest of the proxy's head is consumed and dropped,
        // and any bytes after the blank line are left for SSH.
        String statusLine = InjectorSocket.readHead(socket.getInputStream()).split("\r?\n", 2)[0];
        // Any status other than 200 fails, including other 2xx codes; for example "HTTP/1.1 407
        // Proxy Authentication Required" closes the socket and is thrown as the message.
        if (!statusLine.matches("HTTP/\\d\\.\\d 200.*")) {
            socket.close();
            throw new IOException("Proxy: " + statusLine);
        }
        return socket;
    }
}
