/*
 * Starts small TCP servers on the loopback address for tests to drive the app against: an echo
 * server, a plain web server, an HTTP CONNECT proxy and a TLS front. Each factory passes a port-0
 * listening socket and a Handler to the private constructor. The constructor's daemon thread
 * accepts clients and runs the handler on a new thread per client. Handlers append what they
 * observe to seen, which tests read after the app has connected. relay starts one
 * SocketRelayThread per direction, and close ends the accept loop by closing the listening socket.
 */
package isaac.aniceta.dev.sshsslopenvpn;

import com.atlantus.betatest.Atlantus_Kotlin.InjectorSocket;
import com.atlantus.betatest.Atlantus_Kotlin.SocketRelayThread;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/** Servers the tests run on 127.0.0.1: echo, HTTP CONNECT proxy and TLS front. Each records what it saw. */
public class Loopback implements AutoCloseable {

    /**
     * Listening socket, usually bound to port 0, so port() reports the port the system actually
     * picked.
     */
    public final ServerSocket socket;
    /**
     * Observations in arrival order; handler threads write it and the test thread reads it, hence
     * a copy-on-write list.
     */
    public final List<String> seen = new CopyOnWriteArrayList<>();

    private Loopback(ServerSocket socket, Handler handler) {
        this.socket = socket;
        // The accept loop runs until socket.accept throws, which happens once close() shuts the
        // listening socket; that IOException is swallowed as the normal end.
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    Socket client = socket.accept();
                    // One thread per client, so a handler that blocks, for example while reading a
                    // request head, does not hold up later accepts.
                    new Thread(() -> {
                        try {
                            handler.handle(this, client);
                        } catch (Exception e) {
                            // A failing handler only closes its own client; the server keeps
                            // accepting others.
                            close(client);
                        }
                    }).start();
                }
            } catch (IOException closed) {
            }
        });
        // Daemon, so a server a test never closes does not keep the JVM alive.
        accept.setDaemon(true);
        accept.start();
    }

    /**
     * Runs once per accepted client on that client's thread; if it throws, the constructor's
     * thread closes the client socket.
     */
    interface Handler {
        void handle(Loopback server, Socket client) throws Exception;
    }

    public int port() {
        return socket.getLocalPort();
    }

    /**
     * Backlog of 50, bound only to the loopback address; port 0 picks a free port, which
     * nothingListeningFails uses to get a port that is closed right after.
     */
    public static ServerSocket listen(int port) throws IOException {
        return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    /** Sends back every byte. */
    public static Loopback echo() throws IOException {
        // Relaying a socket to itself copies everything it receives straight back to the sender.
        return new Loopback(listen(0), (server, client) -> relay(client, client));
    }

    /** A web server: records each request head and answers "hello". */
    public static Loopback web() throws IOException {
        return new Loopback(listen(0), (server, client) -> {
            server.seen.add(InjectorSocket.readHead(client.getInputStream()));
            // Content-Length 5 matches "hello"; closing right after marks the end of the body for
            // clients that read to end of stream.
            client.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 5\r\n\r\nhello".getBytes(StandardCharsets.ISO_8859_1));
            client.close();
        });
    }

    /** An HTTP proxy: records each request head, opens the CONNECT target and answers 200. */
    public static Loopback proxy() throws IOException {
        return new Loopback(listen(0), (server, client) -> {
            String head = InjectorSocket.readHead(client.getInputStream());
            server.seen.add(head);
            // The target is the second space-separated token, split at the colon into host and
            // port: "CONNECT localhost:2222 HTTP/1.0" gives "localhost" and 2222.
            String[] target = head.split(" ")[1].split(":");
            Socket upstream = new Socket(target[0], Integer.parseInt(target[1]));
            // The 200 line is written before the relays start, so the client sees it first and
            // every later byte comes from upstream.
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            // Two relays, one per direction, make the tunnel full-duplex.
            relay(client, upstream);
            relay(upstream, client);
        });
    }

    /** A TLS front with the tests' certificate: records the SNI, then relays to the target port. */
    /** A TLS server context with the tests' certificate. */
    public static SSLContext serverContext() throws Exception {
        // Loads the PKCS12 file named by the test.keystore system property, using one password for
        // both store and key, and builds a serving-only TLS context with no trust managers;
        // SessionSocketTest reuses it for its wss server.
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.keystore"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    public static Loopback tlsFront(int targetPort) throws Exception {
        // Because the listening socket comes from the TLS factory, every accepted client is an
        // SSLSocket, which the cast below relies on.
        return new Loopback(serverContext().getServerSocketFactory().createServerSocket(0, 50, InetAddress.getLoopbackAddress()),
                (server, client) -> {
                    SSLSocket tls = (SSLSocket) client;
                    // The handshake is forced before the session is read, so the server name the
                    // client sent is available.
                    tls.startHandshake();
                    // Robolectric's TLS provider (Conscrypt) tells the SNI through its own session method.
                    Method sni = tls.getSession().getClass().getMethod("getRequestedServerName");
                    // setAccessible lets the reflective call succeed even when the session's
                    // concrete class is not public.
                    sni.setAccessible(true);
                    server.seen.add((String) sni.invoke(tls.getSession()));
                    // Always relays to loopback at targetPort, whatever server name was requested.
                    Socket upstream = new Socket(InetAddress.getLoopbackAddress(), targetPort);
                    relay(client, upstream);
                    relay(upstream, client);
                });
    }

    /**
     * Copies one direction only; callers start a second relay for the reverse direction. Daemon so
     * leftover copies do not block JVM exit.
     */
    static void relay(Socket from, Socket to) {
        SocketRelayThread copy = new SocketRelayThread(from, to, false);
        copy.setDaemon(true);
        copy.start();
    }

    static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        // Only the listening socket is closed; client connections and relays already running
        // continue until their peers close.
        socket.close();
    }

    /** True when nothing listens on the port of 127.0.0.1 any more. */
    public static boolean free(int port) {
        // Binds a throwaway socket with SO_REUSEADDR, so connections lingering in TIME_WAIT do not
        // count as busy; a successful bind means no listener, and try-with-resources releases the
        // probe at once.
        try (ServerSocket probe = new ServerSocket()) {
            probe.setReuseAddress(true);
            probe.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
