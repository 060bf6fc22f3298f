/*
 * Stand-in for an outside proxy-sharing screen (not served by any registry): runs a local HTTP
 * proxy (CONNECT and plain requests) on PORT for other devices to share this connection, shows
 * this device's address and the port, and starts and stops the proxy.
 */
package me.dawson.proxyserver.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.atlantus.betatest.Atlantus_6nPD_beta.NetworkState;
import com.atlantus.betatest.Atlantus_Kotlin.InjectorSocket;
import com.atlantus.betatest.Atlantus_Kotlin.SocketRelayThread;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class ProxySettings extends Activity {

    public static final int PORT = 8989;

    private ServerSocket server;
    private TextView addressView;
    private Button toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        addressView = new TextView(this);
        toggle = new Button(this);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (server == null) {
                    start();
                } else {
                    stop();
                }
            }
        });
        layout.addView(addressView);
        layout.addView(toggle);
        setContentView(layout);
        start();
    }

    @Override
    protected void onDestroy() {
        stop();
        super.onDestroy();
    }

    private void start() {
        try {
            server = new ServerSocket(PORT);
        } catch (IOException e) {
            addressView.setText("Proxy: " + e.getMessage());
            return;
        }
        final ServerSocket listening = server;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = listening.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }).start();
                    }
                } catch (IOException ignored) {
                }
            }
        }).start();
        String address = NetworkState.getLocalIp();
        addressView.setText("Proxy: " + (address == null ? "127.0.0.1" : address) + ":" + PORT);
        toggle.setText("Parar");
    }

    private void stop() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
        }
        addressView.setText("Proxy parado");
        toggle.setText("Iniciar");
    }

    /** One request: CONNECT opens a tunnel, any other method is sent on to its absolute URL's host. */
    private static void serve(Socket client) {
        try {
            String[] lines = InjectorSocket.readHead(client.getInputStream()).split("\r\n", 2);
            String[] requestLine = lines[0].split(" ");
            Socket upstream = new Socket();
            if (requestLine[0].equals("CONNECT")) {
                String[] hostPort = requestLine[1].split(":");
                upstream.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 10000);
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            } else {
                URI uri = new URI(requestLine[1]);
                upstream.connect(new InetSocketAddress(uri.getHost(), uri.getPort() == -1 ? 80 : uri.getPort()), 10000);
                String path = uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                path += uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery();
                String request = requestLine[0] + " " + path + " " + requestLine[2] + "\r\n" + lines[1];
                upstream.getOutputStream().write(request.getBytes(StandardCharsets.ISO_8859_1));
            }
            new SocketRelayThread(upstream, client, false).start();
            new SocketRelayThread(client, upstream, true).start();
        } catch (Exception e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }
}
