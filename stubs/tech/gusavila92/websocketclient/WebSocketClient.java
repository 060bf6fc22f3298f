/*
 * Stand-in for the WebSocket client library tech.gusavila92:java-android-websocket-client (not
 * served by the registry here), with the members TrafficService calls. The work is handed on to
 * Java-WebSocket (org.java-websocket).
 */
package tech.gusavila92.websocketclient;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;

public abstract class WebSocketClient {

    private final URI uri;
    private int connectTimeout;
    private int readTimeout;
    private long reconnectDelay = -1;
    private volatile boolean closed;
    private volatile org.java_websocket.client.WebSocketClient client;

    public WebSocketClient(URI uri) {
        this.uri = uri;
    }

    /** Text message received. */
    public abstract void onTextReceived(String message);

    /** Connection open. */
    public abstract void onOpen();

    /** Connection closed. */
    public abstract void onCloseReceived();

    /** Binary message received. */
    public abstract void onBinaryReceived(byte[] data);

    /** Ping received (the pong is sent). */
    public abstract void onPingReceived(byte[] data);

    /** Pong received. */
    public abstract void onPongReceived(byte[] data);

    /** Error. */
    public abstract void onException(Exception e);

    /** Connect timeout, in milliseconds. */
    public void setConnectTimeout(int milliseconds) {
        connectTimeout = milliseconds;
    }

    /** Read timeout, in milliseconds: a connection silent for longer is closed. */
    public void setReadTimeout(int milliseconds) {
        readTimeout = milliseconds;
    }

    /** Reconnects this long after the connection is lost, until closed with close(). */
    public void enableAutomaticReconnection(long milliseconds) {
        reconnectDelay = milliseconds;
    }

    /** Connects. */
    public void connect() {
        closed = false;
        client = new org.java_websocket.client.WebSocketClient(uri, new Draft_6455(), null, connectTimeout) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                WebSocketClient.this.onOpen();
            }

            @Override
            public void onMessage(String message) {
                onTextReceived(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                onBinaryReceived(toArray(bytes));
            }

            @Override
            public void onWebsocketPing(WebSocket conn, Framedata f) {
                super.onWebsocketPing(conn, f);
                onPingReceived(toArray(f.getPayloadData()));
            }

            @Override
            public void onWebsocketPong(WebSocket conn, Framedata f) {
                onPongReceived(toArray(f.getPayloadData()));
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                onCloseReceived();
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
                                WebSocketClient.this.connect();
                            }
                        }
                    }).start();
                }
            }

            @Override
            public void onError(Exception ex) {
                onException(ex);
            }
        };
        // Unlike the library's setReadTimeout, which sets the socket read timeout, this stub turns
        // the milliseconds into Java-WebSocket's ping-based connection-lost check, which counts
        // whole seconds, rounding down with a floor of one; for example, 2500 gives 2 and 400
        // gives 1.
        if (readTimeout > 0) {
            client.setConnectionLostTimeout(Math.max(1, readTimeout / 1000));
        }
        client.connect();
    }

    /** Sends a text message. */
    public void send(String text) {
        client.send(text);
    }

    /** Closes, with no reconnection. */
    public void close() {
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
