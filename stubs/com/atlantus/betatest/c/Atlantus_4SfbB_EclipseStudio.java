/*
 * Stand-in for an outside WebSocket client library (not served by any registry), with the
 * members TrafficService calls. The work is handed on to Java-WebSocket (org.java-websocket).
 */
package com.atlantus.betatest.c;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

public abstract class Atlantus_4SfbB_EclipseStudio {

    private final URI uri;
    private int connectTimeout;
    private int readTimeout;
    private long reconnectDelay = -1;
    private volatile boolean closed;
    private volatile WebSocketClient client;

    public Atlantus_4SfbB_EclipseStudio(URI uri) {
        this.uri = uri;
    }

    /** Text message received. */
    public abstract void Atlantus_RV(String message);

    /** Connection open. */
    public abstract void Atlantus_NOKIA();

    /** Connection closed. */
    public abstract void Atlantus_SAMSUNG();

    /** Binary message received. */
    public abstract void Atlantus_IO(byte[] data);

    /** Ping received (the pong is sent). */
    public abstract void Atlantus_RV(byte[] data);

    /** Pong received. */
    public abstract void Atlantus_SAMSUNG(byte[] data);

    /** Error. */
    public abstract void Atlantus_RV(Exception e);

    /** Connect timeout, in milliseconds. */
    public void Atlantus_RV(int milliseconds) {
        connectTimeout = milliseconds;
    }

    /** Read timeout, in milliseconds: a connection silent for longer is closed. */
    public void Atlantus_IO(int milliseconds) {
        readTimeout = milliseconds;
    }

    /** Reconnects this long after the connection is lost, until closed with Atlantus_RV(). */
    public void Atlantus_RV(long milliseconds) {
        reconnectDelay = milliseconds;
    }

    /** Connects. */
    public void Atlantus_IO() {
        closed = false;
        client = new WebSocketClient(uri, new Draft_6455(), null, connectTimeout) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                Atlantus_NOKIA();
            }

            @Override
            public void onMessage(String message) {
                Atlantus_RV(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                Atlantus_IO(toArray(bytes));
            }

            @Override
            public void onWebsocketPing(WebSocket conn, Framedata f) {
                super.onWebsocketPing(conn, f);
                Atlantus_RV(toArray(f.getPayloadData()));
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata f) {
                Atlantus_SAMSUNG(toArray(f.getPayloadData()));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                Atlantus_SAMSUNG();
                if (!closed && reconnectDelay >= 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(reconnectDelay);
                            } catch (InterruptedException e) {
                                return;
                            }
                            if (!closed) {
                                Atlantus_IO();
                            }
                        }
                    }).start();
                }
            }

            @Override
            public void onError(Exception ex) {
                Atlantus_RV(ex);
            }
        };
        if (readTimeout > 0) {
            client.setConnectionLostTimeout(Math.max(1, readTimeout / 1000));
        }
        client.connect();
    }

    /** Sends a text message. */
    public void Atlantus_IO(String text) {
        client.send(text);
    }

    /** Closes, with no reconnection. */
    public void Atlantus_RV() {
        closed = true;
        if (client != null) {
            client.close();
        }
    }

    private static byte[] toArray(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        return data;
    }
}
