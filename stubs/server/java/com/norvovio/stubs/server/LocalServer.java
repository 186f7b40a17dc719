// Stand-in for the outside servers the app calls (its maker's data server and the Google web APIs),
// none of which can be had here. Not part of the app: the start and the tests run it on 127.0.0.1.
package com.norvovio.stubs.server;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * A small HTTP/1.1 server on 127.0.0.1 that answers what the app asks of its outside servers:
 * <ul>
 * <li>{@code GET /maps/api/directions/json} and {@code GET /maps/api/place/nearbysearch/json}: computed
 * from the request by {@link GoogleApis};</li>
 * <li>any other {@code GET}/{@code HEAD}: the file at that path under the data folder. A directory
 * answers with its {@code index.json}. When the request has {@code Accept-Language}, the language
 * variant {@code <name>.<lang>.<ext>} (or {@code <name>.<lang>} for a name without extension) is
 * served when it exists, trying each language by preference (full tag, then primary tag), else the
 * plain file. Every file answer carries {@code ETag} (a hash of the content) and
 * {@code Last-Modified} (the file's time); a matching {@code If-None-Match}, or failing that an
 * {@code If-Modified-Since} not older than the file, gets {@code 304}. A missing file gets
 * {@code 404}.</li>
 * </ul>
 * It is written on a plain ServerSocket rather than com.sun.net.httpserver because that server
 * rejects, with 400, request targets holding characters java.net.URI refuses, and the app's
 * directions URL sends {@code avoid=tolls|highways|ferries} unencoded (the JDK's HttpURLConnection,
 * which the app uses under Robolectric, sends it as it is). Each connection serves one request
 * ({@code Connection: close}).
 */
public final class LocalServer {

    private static final String DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";
    private static final int MAX_HEADER_BYTES = 64 * 1024;

    private File dataDir;
    private ServerSocket serverSocket;
    private ExecutorService workers;
    private Thread acceptor;
    private GoogleApis googleApis;

    /**
     * Serves dataDir on 127.0.0.1:port; port 0 takes any free port (see {@link #getPort()}).
     */
    public synchronized void start(File dataDir, int port) throws IOException {
        if (serverSocket != null) {
            throw new IllegalStateException("already started");
        }
        if (!dataDir.isDirectory()) {
            throw new IOException("no data folder: " + dataDir.getAbsolutePath());
        }
        this.dataDir = dataDir.getCanonicalFile();
        this.googleApis = new GoogleApis(this.dataDir);
        ServerSocket socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        serverSocket = socket;
        workers = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "local-server-worker");
            thread.setDaemon(true);
            return thread;
        });
        final ExecutorService pool = workers;
        acceptor = new Thread(() -> acceptLoop(socket, pool), "local-server-" + socket.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The port listened on; -1 when not started. */
    public synchronized int getPort() {
        return serverSocket == null ? -1 : serverSocket.getLocalPort();
    }

    /** The base URL, e.g. {@code http://127.0.0.1:8089}. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public File getDataDir() {
        return dataDir;
    }

    /** Stops listening and waits briefly for requests in progress. */
    public synchronized void stop() {
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        workers.shutdown();
        try {
            workers.awaitTermination(2, TimeUnit.SECONDS);
            acceptor.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        serverSocket = null;
        workers = null;
        acceptor = null;
    }

    private void acceptLoop(ServerSocket socket, ExecutorService pool) {
        while (!socket.isClosed()) {
            try {
                final Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (SocketException closed) {
                return;
            } catch (IOException e) {
                log("accept failed: " + e);
            } catch (java.util.concurrent.RejectedExecutionException stopping) {
                return;
            }
        }
    }

    // ---- one exchange

    /** A parsed request. Header names are lower case. */
    static final class Request {
        final String method;
        final String path;
        final String rawQuery;
        final Map<String, String> headers;

        Request(String method, String path, String rawQuery, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.rawQuery = rawQuery;
            this.headers = headers;
        }

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        /** Query parameters, percent-decoded ('+' is a space); the first of repeated names wins. */
        Map<String, String> query() {
            Map<String, String> params = new LinkedHashMap<>();
            if (rawQuery == null || rawQuery.isEmpty()) {
                return params;
            }
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq), true);
                String value = eq < 0 ? "" : decode(pair.substring(eq + 1), true);
                params.putIfAbsent(name, value);
            }
            return params;
        }
    }

    /** A response to send. */
    static final class Response {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body == null ? new byte[0] : body;
            if (contentType != null) {
                headers.put("Content-Type", contentType);
            }
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Response json(String json) {
            return new Response(200, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serve(Socket client) {
        try (Socket socket = client) {
            socket.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Request request;
            try {
                request = readRequest(in);
            } catch (IllegalArgumentException bad) {
                write(out, "GET", Response.text(400, "Bad Request: " + bad.getMessage() + "\n"));
                return;
            }
            if (request == null) {
                return;
            }
            Response response;
            try {
                response = handle(request);
            } catch (RuntimeException e) {
                log("failed on " + request.method + " " + request.path + ": " + e);
                response = Response.text(500, "Internal Server Error: " + e + "\n");
            }
            log(request.method + " " + request.path + (request.rawQuery != null ? "?" + request.rawQuery : "")
                    + " -> " + response.status);
            write(out, request.method, response);
        } catch (IOException e) {
            log("connection failed: " + e);
        }
    }

    /** Reads the request line and headers; null when the client sent nothing. */
    private static Request readRequest(InputStream in) throws IOException {
        String requestLine = readLine(in);
        while (requestLine != null && requestLine.isEmpty()) {
            requestLine = readLine(in);
        }
        if (requestLine == null) {
            return null;
        }
        String[] parts = requestLine.split(" ");
        if (parts.length != 3 || !parts[2].startsWith("HTTP/")) {
            throw new IllegalArgumentException("request line '" + requestLine + "'");
        }
        Map<String, String> headers = new LinkedHashMap<>();
        int total = 0;
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            total += line.length();
            if (total > MAX_HEADER_BYTES) {
                throw new IllegalArgumentException("headers too large");
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.merge(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim(),
                        (a, b) -> a + ", " + b);
            }
        }
        // a body, if any, is read and dropped: no handler takes one
        String length = headers.get("content-length");
        if (length != null) {
            long remaining = Long.parseLong(length.trim());
            while (remaining > 0) {
                long skipped = in.skip(remaining);
                if (skipped <= 0) {
                    break;
                }
                remaining -= skipped;
            }
        }
        String target = parts[1];
        if (target.startsWith("http://") || target.startsWith("https://")) {
            int pathStart = target.indexOf('/', target.indexOf("//") + 2);
            target = pathStart < 0 ? "/" : target.substring(pathStart);
        }
        int hash = target.indexOf('#');
        if (hash >= 0) {
            target = target.substring(0, hash);
        }
        int q = target.indexOf('?');
        String rawPath = q < 0 ? target : target.substring(0, q);
        String rawQuery = q < 0 ? null : target.substring(q + 1);
        return new Request(parts[0].toUpperCase(Locale.ROOT), decode(rawPath, false), rawQuery, headers);
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
            if (line.size() > MAX_HEADER_BYTES) {
                throw new IllegalArgumentException("line too long");
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static void write(OutputStream out, String method, Response response) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
        head.append("Date: ").append(formatDate(System.currentTimeMillis())).append("\r\n");
        head.append("Server: norvovio-stubs-local-server\r\n");
        for (Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        boolean noBody = response.status == 304 || response.status == 204;
        if (!noBody) {
            head.append("Content-Length: ").append(response.body.length).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
        if (!noBody && !"HEAD".equals(method)) {
            out.write(response.body);
        }
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 304: return "Not Modified";
            case 400: return "Bad Request";
            case 404: return "Not Found";
            case 405: return "Method Not Allowed";
            default: return status >= 500 ? "Internal Server Error" : "Status";
        }
    }

    // ---- routing

    Response handle(Request request) {
        if (!"GET".equals(request.method) && !"HEAD".equals(request.method)) {
            Response response = Response.text(405, "Method Not Allowed\n");
            response.headers.put("Allow", "GET, HEAD");
            return response;
        }
        if (GoogleApis.DIRECTIONS_PATH.equals(request.path)) {
            return Response.json(googleApis.directions(request.query()));
        }
        if (GoogleApis.NEARBY_SEARCH_PATH.equals(request.path)) {
            return Response.json(googleApis.nearbySearch(request.query()));
        }
        return serveFile(request);
    }

    private Response serveFile(Request request) {
        File file = resolve(request.path);
        if (file == null) {
            return Response.text(404, "Not Found: " + request.path + "\n");
        }
        String language = null;
        List<String> languages = acceptedLanguages(request.header("Accept-Language"));
        for (String lang : languages) {
            File variant = variant(file, lang);
            if (variant.isFile()) {
                file = variant;
                language = lang;
                break;
            }
        }
        byte[] content;
        try {
            content = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return Response.text(404, "Not Found: " + request.path + "\n");
        }
        String etag = "\"" + hash(content) + "\"";
        long lastModified = file.lastModified() / 1000 * 1000;
        String lastModifiedText = formatDate(lastModified);

        Response response;
        if (notModified(request, etag, lastModified)) {
            response = new Response(304, null, null);
        } else {
            response = new Response(200, contentType(file.getName(), content), content);
        }
        response.headers.put("ETag", etag);
        response.headers.put("Last-Modified", lastModifiedText);
        response.headers.put("Vary", "Accept-Language");
        if (language != null) {
            response.headers.put("Content-Language", language);
        }
        return response;
    }

    /** The file for the path, or a directory's index.json; null when missing or outside the data folder. */
    private File resolve(String path) {
        File file = new File(dataDir, path.startsWith("/") ? path.substring(1) : path);
        try {
            File canonical = file.getCanonicalFile();
            if (!canonical.toPath().startsWith(dataDir.toPath())) {
                return null;
            }
            file = canonical;
        } catch (IOException e) {
            return null;
        }
        if (file.isDirectory()) {
            file = new File(file, "index.json");
        }
        return file.isFile() ? file : null;
    }

    /** {@code index.json} + {@code fr} gives {@code index.fr.json}; {@code montreal} gives {@code montreal.fr}. */
    static File variant(File file, String lang) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String variantName = dot > 0 ? name.substring(0, dot) + "." + lang + name.substring(dot) : name + "." + lang;
        return new File(file.getParentFile(), variantName);
    }

    /**
     * The languages of an Accept-Language header by preference (q, then order), lower case; each
     * tag with a region is followed by its primary tag. Tags with q=0 and "*" are left out.
     */
    static List<String> acceptedLanguages(String header) {
        List<String> result = new ArrayList<>();
        if (header == null || header.trim().isEmpty()) {
            return result;
        }
        List<String[]> tags = new ArrayList<>();
        for (String part : header.split(",")) {
            String[] pieces = part.trim().split(";");
            String tag = pieces[0].trim().toLowerCase(Locale.ROOT).replace('_', '-');
            double q = 1.0;
            for (int i = 1; i < pieces.length; i++) {
                String param = pieces[i].trim();
                if (param.startsWith("q=")) {
                    try {
                        q = Double.parseDouble(param.substring(2));
                    } catch (NumberFormatException e) {
                        q = 0;
                    }
                }
            }
            if (!tag.isEmpty() && !"*".equals(tag) && q > 0) {
                tags.add(new String[] { tag, Double.toString(q) });
            }
        }
        // stable sort by q, highest first
        tags.sort((a, b) -> Double.compare(Double.parseDouble(b[1]), Double.parseDouble(a[1])));
        for (String[] tag : tags) {
            addOnce(result, tag[0]);
            int dash = tag[0].indexOf('-');
            if (dash > 0) {
                addOnce(result, tag[0].substring(0, dash));
            }
        }
        return result;
    }

    private static void addOnce(List<String> list, String value) {
        if (!list.contains(value)) {
            list.add(value);
        }
    }

    private static boolean notModified(Request request, String etag, long lastModified) {
        String ifNoneMatch = request.header("If-None-Match");
        if (ifNoneMatch != null) {
            for (String candidate : ifNoneMatch.split(",")) {
                String tag = candidate.trim();
                if (tag.startsWith("W/")) {
                    tag = tag.substring(2);
                }
                if ("*".equals(tag) || etag.equals(tag)) {
                    return true;
                }
            }
            // If-Modified-Since is ignored when If-None-Match is present
            return false;
        }
        String ifModifiedSince = request.header("If-Modified-Since");
        if (ifModifiedSince != null) {
            try {
                long since = dateFormat().parse(ifModifiedSince).getTime();
                return lastModified <= since;
            } catch (ParseException e) {
                return false;
            }
        }
        return false;
    }

    private static String contentType(String name, byte[] content) {
        String lower = name.toLowerCase(Locale.ROOT);
        if (lower.endsWith(".json")) {
            return "application/json; charset=UTF-8";
        } else if (lower.endsWith(".xml")) {
            return "text/xml; charset=UTF-8";
        } else if (lower.endsWith(".png")) {
            return "image/png";
        } else if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (lower.endsWith(".html") || lower.endsWith(".htm")) {
            return "text/html; charset=UTF-8";
        } else if (lower.endsWith(".txt") || lower.endsWith(".md")) {
            return "text/plain; charset=UTF-8";
        }
        // no known extension: look at the content
        if (content.length >= 8 && (content[0] & 0xff) == 0x89 && content[1] == 'P' && content[2] == 'N' && content[3] == 'G') {
            return "image/png";
        }
        for (byte b : content) {
            if (b == ' ' || b == '\n' || b == '\r' || b == '\t' || (b & 0xff) == 0xef || (b & 0xff) == 0xbb || (b & 0xff) == 0xbf) {
                continue;
            }
            if (b == '{' || b == '[') {
                return "application/json; charset=UTF-8";
            }
            if (b == '<') {
                return "text/xml; charset=UTF-8";
            }
            break;
        }
        return "application/octet-stream";
    }

    private static String hash(byte[] content) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(content);
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                hex.append(String.format("%02x", digest[i] & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SimpleDateFormat dateFormat() {
        SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    static String formatDate(long millis) {
        return dateFormat().format(new Date(millis));
    }

    /** Percent-decodes UTF-8; in a query '+' is a space. Malformed escapes are kept as they are. */
    static String decode(String text, boolean plusIsSpace) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2))) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c == '+' && plusIsSpace) {
                bytes.write(' ');
            } else {
                byte[] encoded = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(encoded, 0, encoded.length);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static boolean isHex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    private static void log(String message) {
        if (!Boolean.getBoolean("localserver.quiet")) {
            System.out.println("[local-server] " + message);
        }
    }

    /** Serves a data folder until stopped: {@code LocalServer [port [dataDir]]}, by default 8089 and stubs/data. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File data = new File(args.length > 1 ? args[1] : "stubs/data");
        LocalServer server = new LocalServer();
        server.start(data, port);
        System.out.println("Serving " + data.getAbsolutePath() + " on " + server.getBaseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            server.stop();
        }
    }
}
