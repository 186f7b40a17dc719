// Stand-in for the outside servers the app calls (its maker's data server and the Google web APIs),
// none of which can be had here. Not part of the app: the start and the tests run it on 127.0.0.1.
package com.norvovio.stubs.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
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

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

/**
 * Answers on 127.0.0.1 what the app asks of its outside servers; okhttp's MockWebServer speaks
 * HTTP, this class picks the answers:
 * <ul>
 * <li>{@code GET /maps/api/directions/json} and {@code GET /maps/api/place/nearbysearch/json}: computed
 * from the request by {@link GoogleApis};</li>
 * <li>any other request: the file at that path under the data folder. A directory
 * answers with its {@code index.json}. When the request has {@code Accept-Language}, the language
 * variant {@code <name>.<lang>.<ext>} (or {@code <name>.<lang>} for a name without extension) is
 * served when it exists, trying each language by preference (full tag, then primary tag), else the
 * plain file. Every file answer carries {@code ETag} (a hash of the content) and
 * {@code Last-Modified} (the file's time); a matching {@code If-None-Match}, or failing that an
 * {@code If-Modified-Since} not older than the file, gets {@code 304}. A missing file gets
 * {@code 404}.</li>
 * </ul>
 * MockWebServer takes the request target as sent, so the unencoded {@code avoid=tolls|highways|ferries}
 * of the app's directions URL reaches GoogleApis (the JDK's HttpServer refuses it with 400). Each
 * connection serves one request ({@code Connection: close}).
 */
public final class LocalServer {

    private static final String DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss zzz";

    private File dataDir;
    private MockWebServer server;
    private GoogleApis googleApis;

    /**
     * Serves dataDir on 127.0.0.1:port; port 0 takes any free port (see {@link #getPort()}).
     */
    public synchronized void start(File dataDir, int port) throws IOException {
        if (server != null) {
            throw new IllegalStateException("already started");
        }
        if (!dataDir.isDirectory()) {
            throw new IOException("no data folder: " + dataDir.getAbsolutePath());
        }
        this.dataDir = dataDir.getCanonicalFile();
        this.googleApis = new GoogleApis(this.dataDir);
        MockWebServer started = new MockWebServer();
        started.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response;
                try {
                    response = handle(request);
                } catch (RuntimeException e) {
                    log("failed on " + request.getRequestLine() + ": " + e);
                    response = text(500, "Internal Server Error: " + e + "\n");
                }
                log(request.getMethod() + " " + request.getPath() + " -> " + response.getStatus());
                return response.setHeader("Connection", "close").setSocketPolicy(SocketPolicy.SHUTDOWN_OUTPUT_AT_END);
            }
        });
        started.start(InetAddress.getLoopbackAddress(), port);
        server = started;
    }

    /** The port listened on; -1 when not started. */
    public synchronized int getPort() {
        return server == null ? -1 : server.getPort();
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
        if (server == null) {
            return;
        }
        try {
            server.shutdown();
        } catch (IOException e) {
            log("stop failed: " + e);
        }
        server = null;
    }

    private static MockResponse text(int status, String text) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "text/plain; charset=utf-8").setBody(text);
    }

    // ---- routing

    MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = "/" + String.join("/", url.pathSegments());
        if (GoogleApis.DIRECTIONS_PATH.equals(path) || GoogleApis.NEARBY_SEARCH_PATH.equals(path)) {
            // the first of repeated names wins
            Map<String, String> query = new LinkedHashMap<>();
            for (String name : url.queryParameterNames()) {
                query.put(name, url.queryParameter(name));
            }
            String json = GoogleApis.DIRECTIONS_PATH.equals(path) ? googleApis.directions(query) : googleApis.nearbySearch(query);
            return new MockResponse().setHeader("Content-Type", "application/json; charset=UTF-8").setBody(json);
        }
        return serveFile(request, path);
    }

    private MockResponse serveFile(RecordedRequest request, String path) {
        File file = resolve(path);
        if (file == null) {
            return text(404, "Not Found: " + path + "\n");
        }
        String language = null;
        List<String> languages = acceptedLanguages(request.getHeader("Accept-Language"));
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
            return text(404, "Not Found: " + path + "\n");
        }
        String etag = "\"" + hash(content) + "\"";
        long lastModified = file.lastModified() / 1000 * 1000;
        String lastModifiedText = formatDate(lastModified);

        MockResponse response;
        if (notModified(request, etag, lastModified)) {
            response = new MockResponse().setResponseCode(304);
        } else {
            response = new MockResponse().setHeader("Content-Type", contentType(file.getName(), content))
                    .setBody(new Buffer().write(content));
        }
        response.setHeader("ETag", etag).setHeader("Last-Modified", lastModifiedText).setHeader("Vary", "Accept-Language");
        if (language != null) {
            response.setHeader("Content-Language", language);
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

    private static boolean notModified(RecordedRequest request, String etag, long lastModified) {
        String ifNoneMatch = request.getHeader("If-None-Match");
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
        String ifModifiedSince = request.getHeader("If-Modified-Since");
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
