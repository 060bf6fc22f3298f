/*
 * Hands the SSH library a TLS socket to the server fixed at construction, ignoring the hostname
 * and port the library passes in.
 */
package com.atlantus.betatest.Atlantus_QePD_beta;

import com.atlantus.betatest.Atlantus_Kotlin.SslProxySocket;
import com.trilead.ssh2.ProxyData;

import java.io.IOException;
import java.net.Socket;

/** The SSH library's way to the server for VPNMod 1: TLS to host:port with the SNI Sni. */
public class ProxyDataSimple implements ProxyData {

    private final String host;
    private final int port;
    private final String localAddress;

    public ProxyDataSimple(String host, int port, String localAddress) {
        this.host = host;
        this.port = port;
        this.localAddress = localAddress;
    }

    @Override
    public Socket openConnection(String hostname, int port, int connectTimeout) throws IOException {
        // this.port is needed because the parameter port hides the field; connectTimeout is not
        // passed on, since connectTls applies its own 10-second connect limit.
        return SslProxySocket.connectTls(host, this.port, localAddress);
    }
}
