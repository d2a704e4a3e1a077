/*
 * Helpers shared by the tests: reading the notifications the app posted through Robolectric's
 * NotificationManager shadow, and a small local HTTP server. serve binds to loopback on a free
 * port, and a daemon accept thread starts one thread per connection. That thread parses the
 * request line, the headers and a Content-Length body, passes them to a Handler and writes back
 * the Response. cdn builds such a handler over the test resources, and base turns a server into
 * its URL. Callers stop a server by closing the ServerSocket they get back.
 */
package com.talnerio.cordovatts;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Test media: the notification, and an HTTP server on this machine that stands for the servers. */
final class TestMedia {

    /** The newest notification the app posted, or null. */
    static Notification lastNotification() {
        NotificationManager nm = (NotificationManager) Constants.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The list is taken in posting order, so the last entry counts as the newest.
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** The title of the newest notification's play/pause action, or "". */
    static String playPause() {
        Notification n = lastNotification();
        // Action index 1 is read as play/pause, so the notification needs at least two actions.
        return n == null ? "" : n.actions[1].title.toString();
    }

    /** What the test server answers. */
    static final class Response {
        final int status;
        final byte[] body;
        /**
         * Raw header lines, each ending in "\r\n", written as given after "Connection: close"; ""
         * adds none.
         */
        final String headers;

        Response(int status, byte[] body, String headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }
    }

    interface Handler {
        /** headers: the request's, names in lower case. */
        Response handle(String method, String path, Map<String, String> headers, byte[] body) throws IOException;
    }

    /**
     * A plain HTTP/1.1 server on 127.0.0.1 and a free port, one request per connection, each
     * connection on a thread of its own. It writes header names as the handler gives them (lower
     * case, as HTTP/2 servers do).
     */
    static ServerSocket serve(Handler handler) throws IOException {
        // Port 0 lets the system choose a free port; the backlog is 50.
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            // Once the server is closed, accept throws, the catch swallows the exception and this
            // check ends the loop.
            while (!server.isClosed()) {
                try {
                    Socket connection = server.accept();
                    new Thread(() -> answer(connection, handler)).start();
                } catch (IOException e) {
                    // the server was closed
                }
            }
        });
        // A daemon thread does not keep the JVM alive if a test never closes the server.
        accept.setDaemon(true);
        accept.start();
        return server;
    }

    private static void answer(Socket connection, Handler handler) {
        try (Socket socket = connection) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The request line splits on spaces into method, path and version.
            String[] request = readLine(in).split(" ");
            Map<String, String> headers = new HashMap<>();
            // Headers are read up to the blank line; names are lower-cased, and for a repeated
            // name the last value wins.
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            // The body is exactly Content-Length bytes, or none when the header is absent.
            byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
            in.readFully(body);
            Response r = handler.handle(request[0], request[1], headers, body);
            OutputStream out = socket.getOutputStream();
            // The reason phrase is a fixed "X", and Content-Length always comes from the body, so
            // handlers give only extra headers.
            out.write(("HTTP/1.1 " + r.status + " X\r\nContent-Length: " + r.body.length
                    + "\r\nConnection: close\r\n" + r.headers + "\r\n").getBytes(StandardCharsets.UTF_8));
            // HEAD gets the same headers, including the body's length, but no body.
            if (!"HEAD".equals(request[0])) out.write(r.body);
            out.flush();
        } catch (IOException e) {
            // the socket was closed, or the client went away
        }
    }

    /**
     * Stands for the lite model CDN: onnx_files/ and voice_styles/ from the test resources (every
     * voice gets the one test voice), less the hidden names. Each request is logged.
     */
    static ServerSocket cdn(Set<String> hidden, List<String> log) throws IOException {
        return serve((method, path, headers, body) -> {
            // Each request is logged before the lookup, so requests that get a 404 are logged too.
            log.add(method + " " + path);
            String name = path.substring(path.lastIndexOf('/') + 1);
            // Any path under /voice_styles/ maps to the single voice.json; other paths map by
            // their last segment to onnx_files.
            String resource = path.startsWith("/voice_styles/") ? "/lite/voice_styles/voice.json"
                    : "/lite/onnx_files/" + name;
            InputStream in = TestMedia.class.getResourceAsStream(resource);
            // Hidden names are matched on the last segment only, so they can hide voice styles as
            // well as model files.
            if (in == null || hidden.contains(name)) return new Response(404, "not found".getBytes(), "");
            try (InputStream file = in) {
                return new Response(200, file.readAllBytes(), "");
            }
        });
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        // Reads byte by byte up to LF or end of stream and drops CR. Each byte becomes one char,
        // so only single-byte text reads correctly. At end of stream it returns "", which ends the
        // header loop.
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    static String base(ServerSocket server) {
        return "http://127.0.0.1:" + server.getLocalPort();
    }
}
