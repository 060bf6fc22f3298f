/*
 * Copies one direction of a connection; a full relay needs two of these, one per direction.
 * Whichever side ends first closes both sockets, which makes the other thread's blocked read or
 * write fail so that it ends too.
 */
package com.atlantus.betatest.Atlantus_Kotlin;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/** Copies the bytes of one socket to the other until either side closes, then closes both. */
public class SocketRelayThread extends Thread {

    private final Socket from;
    private final Socket to;

    public SocketRelayThread(Socket from, Socket to, boolean isClient) {
        // isClient only chooses the thread name.
        super(isClient ? "client-relay" : "server-relay");
        this.from = from;
        this.to = to;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[16384];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // Flushing after each chunk passes interactive traffic such as an SSH handshake on
                // without waiting for a full buffer.
                out.flush();
            }
        } catch (Exception ignored) {
        } finally {
            // Each close has its own try, so a failure closing one socket still closes the other.
            try {
                from.close();
            } catch (Exception ignored) {
            }
            try {
                to.close();
            } catch (Exception ignored) {
            }
        }
    }
}
