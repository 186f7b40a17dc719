package com.norvovio.core.directions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test relay in front of the local server: it listens where the app's Google base URL points,
 * records the travel mode of each directions request and forwards every request to the local server; with
 * {@link #noBicycling} it answers bicycling requests itself with ZERO_RESULTS, as the service does
 * where it has no bicycle data.
 */
public final class DirectionsRelay {
    public final List<String> modes = Collections.synchronizedList(new ArrayList<String>());
    public volatile boolean noBicycling;
    private final ServerSocket socket;

    public DirectionsRelay(int port, final int target) throws IOException {
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress("127.0.0.1", port));
        Thread thread = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    relay(client, target);
                } catch (IOException e) {
                    // closed, or the client went away
                }
            }
        }, "directions-relay");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** A free port for the local server behind the relay. */
    public static int freePort() throws IOException {
        try (ServerSocket probe = new ServerSocket(0)) {
            return probe.getLocalPort();
        }
    }

    private void relay(Socket client, int target) throws IOException {
        InputStream in = client.getInputStream();
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
            int c = in.read();
            if (c < 0) {
                return;
            }
            head.write(c);
        }
        String text = head.toString("ISO-8859-1");
        String line = text.substring(0, text.indexOf("\r\n"));
        String mode = line.contains("mode=") ? line.replaceAll(".*mode=([a-z]+).*", "$1") : "driving";
        if (line.contains("/maps/api/directions/")) {
            modes.add(mode);
        }
        OutputStream out = client.getOutputStream();
        if (noBicycling && "bicycling".equals(mode)) {
            byte[] body = "{\"routes\":[],\"status\":\"ZERO_RESULTS\"}".getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(body);
        } else {
            try (Socket upstream = new Socket("127.0.0.1", target)) {
                String forward = text.replaceAll("(?im)^Connection:.*\r\n", "").replace("\r\n\r\n", "\r\nConnection: close\r\n\r\n");
                upstream.getOutputStream().write(forward.getBytes(StandardCharsets.ISO_8859_1));
                InputStream answer = upstream.getInputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = answer.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
        }
        out.flush();
    }
}
