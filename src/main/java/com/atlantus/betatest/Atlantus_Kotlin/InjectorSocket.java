/*
 * Subclasses supply only open and payload, and toSocket fixes the order: read the client's head,
 * open the server side, write the filled payload, and only then confirm to the client. readHead is
 * also used by ProxyDataWithAuth to read a proxy's answer.
 */
package com.atlantus.betatest.Atlantus_Kotlin;

import android.content.SharedPreferences;

import com.atlantus.betatest.Atlantus_D7Vk_beta.AppLog;

import isaac.aniceta.dev.sshsslopenvpn.MainApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * One connection taken by the local injector on 8083: reads the CONNECT request the SSH library
 * sends, opens the way to the server ServerHost:ServerPort, sends the payload with its
 * placeholders filled for that server, and answers the client 200. The server's own answer to
 * the payload goes on to the SSH library, which skips any line before the server's "SSH-" greeting.
 */
public abstract class InjectorSocket {

    private final Socket client;
    /**
     * Read once per instance from the shared settings; subclasses read their own keys through it.
     */
    final SharedPreferences prefs = MainApplication.getPreferences();

    InjectorSocket(Socket client) {
        this.client = client;
    }

    /** The server side, or null when it could not be reached. */
    public Socket toSocket() {
        try {
            String request = readHead(client.getInputStream());
            // Only the first line is kept and split on spaces, so for "CONNECT h:22 HTTP/1.1"
            // requestLine[2] is "HTTP/1.1"; a request line with fewer than three parts throws
            // ArrayIndexOutOfBoundsException, which the catch below logs.
            String[] requestLine = request.split("\r?\n", 2)[0].split(" ");
            String host = prefs.getString("ServerHost", "");
            // The client's CONNECT target is not used: the server always comes from the ServerHost
            // and ServerPort settings.
            int port = Integer.parseInt(prefs.getString("ServerPort", ""));
            Socket server = open(host, port);
            String payload = payload(request);
            if (!payload.isEmpty()) {
                String filled = fill(payload, host, port, requestLine[2], request);
                // ISO-8859-1 maps each character below 256 to a single byte, so the CR and LF
                // bytes produced by fill go out unchanged.
                server.getOutputStream().write(filled.getBytes(StandardCharsets.ISO_8859_1));
                server.getOutputStream().flush();
            }
            // The 200 is written after the payload, so the client begins its handshake only once
            // the server side is open.
            client.getOutputStream().write("HTTP/1.0 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            client.getOutputStream().flush();
            return server;
        } catch (Exception e) {
            // Any failure, including a bad ServerPort, is logged with its message and becomes
            // null; this method does not close the client socket.
            AppLog.log("Injetor: " + e.getMessage());
            return null;
        }
    }

    /** Opens the way to host:port. */
    abstract Socket open(String host, int port) throws IOException;

    /** The payload to send once the way is open; empty sends nothing. */
    abstract String payload(String request);

    /** Reads an HTTP head (request or answer) up to its blank line. */
    public static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        int c;
        // Bytes are read one at a time so nothing past the blank line is consumed; whatever
        // follows stays in the stream for the relay.
        while ((c = in.read()) != -1) {
            request.write(c);
            String text = request.toString("ISO-8859-1");
            if (text.endsWith("\r\n\r\n") || text.endsWith("\n\n")) {
                return text;
            }
        }
        // End of stream before the blank line is an error; a partial head is never returned.
        throw new IOException("closed before the end of the HTTP head");
    }

    static String fill(String payload, String host, int port, String protocol, String request) {
        // The device's http.agent property is the default, falling back to "Mozilla/5.0"; a
        // User-Agent header in the client's request, matched without regard to case, overrides it,
        // and the last such header wins.
        String userAgent = System.getProperty("http.agent", "Mozilla/5.0");
        for (String header : request.split("\r?\n")) {
            if (header.toLowerCase().startsWith("user-agent:")) {
                userAgent = header.substring("user-agent:".length()).trim();
            }
        }
        // Example: host example.com and port 22 turn "CONNECT [host_port] [protocol][crlf][crlf]"
        // into "CONNECT example.com:22 HTTP/1.1\r\n\r\n" when the client's request line ends in
        // HTTP/1.1.
        return payload.replace("[host_port]", host + ":" + port)
                .replace("[host]", host)
                .replace("[port]", String.valueOf(port))
                .replace("[protocol]", protocol)
                .replace("[ua]", userAgent)
                .replace("[crlf]", "\r\n")
                .replace("[cr]", "\r")
                .replace("[lf]", "\n");
    }
}
