/*
 * Supplies InjectorSocket's steps for the SSL mode and holds connectTls, the TLS opener that
 * PayloadProxySocket and ProxyDataSimple also use. connectTls makes the plain TCP connection
 * first, then layers TLS over it with the name from the Sni setting. It finishes the handshake
 * before returning, so callers get a socket ready for the payload or the SSH stream.
 */
package com.atlantus.betatest.Atlantus_Kotlin;

import isaac.aniceta.dev.sshsslopenvpn.MainApplication;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/** TLS to the server with the SNI Sni, then the Ssl payload. */
public class SslProxySocket extends InjectorSocket {

    public SslProxySocket(Socket client) {
        super(client);
    }

    @Override
    Socket open(String host, int port) throws IOException {
        return connectTls(host, port, null);
    }

    @Override
    String payload(String request) {
        // The Ssl setting, not Payload, is this mode's payload; an empty one sends nothing.
        return prefs.getString("Ssl", "");
    }

    /**
     * Connects to host:port (from localAddress when one is given) and makes the TLS handshake
     * with the SNI the settings give. The SNI names another host than the server's, so the
     * certificate is not checked: the SSH session inside verifies the server.
     */
    public static SSLSocket connectTls(String host, int port, String localAddress) throws IOException {
        Socket socket = new Socket();
        if (localAddress != null) {
            // Port 0 lets the system choose the local port, while the address ties the outgoing
            // connection to that interface.
            socket.bind(new InetSocketAddress(localAddress, 0));
        }
        // The TCP connect gives up after 10 seconds; no timeout is set here for the handshake that
        // follows.
        socket.connect(new InetSocketAddress(host, port), 10000);
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            }}, null);
            // The name given here is the SNI the handshake sends.
            String sni = MainApplication.getPreferences().getString("Sni", "");
            // An empty Sni falls back to the server host itself; the final true makes closing the
            // TLS socket also close the plain one beneath it.
            SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, sni.isEmpty() ? host : sni, port, true);
            tls.startHandshake();
            return tls;
        } catch (GeneralSecurityException e) {
            // Only a failure to set up the TLS context is caught here: the plain socket is closed
            // and the error is rethrown as an IOException, so callers handle one exception type.
            socket.close();
            throw new IOException(e);
        }
    }
}
