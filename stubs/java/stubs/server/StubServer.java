// Stand-in for the remote converter services, the media host and the update check that the app calls, for this project's tests and start.
package stubs.server;

import com.sun.net.httpserver.Headers;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import org.schabi.newpipe.extractor.Catalogue;

/**
 * Loopback HTTP server playing converter A (/conv/a), converter B with polling (/conv/b), converter C
 * (/conv/c), the R2 video check (/r2/video), the media host (/media), the update check (/app) and the
 * thumbnail host (/thumb, a plain image in one colour from the id). Every answer is computed from the
 * request and the catalogue.
 * Failure answers are JSON {"error":true,"message":...} with a non-2xx status.
 */
public final class StubServer {
    private static final int AUDIO_SIZE = 64 * 1024;
    private static final int VIDEO_SIZE = 160 * 1024;
    private static final int CHUNK = 4096;
    private static final Pattern ID = Pattern.compile("[A-Za-z0-9_-]{11}");

    private static HttpServer server;
    private static int port;

    private static volatile Set<String> ids;
    private static volatile Map<String, String> tokenToId;

    private static final Set<String> failing = ConcurrentHashMap.newKeySet();
    private static volatile String latestName = "4.9.96";
    private static volatile int latestCode = 507;
    private static volatile long throttle;
    /** Length of the R2 reference video ("r2-check"); 19125338 bytes, the size the app checks for. */
    private static volatile int referenceSize = 19125338;
    private static final Map<String, AtomicInteger> pathCounts = new ConcurrentHashMap<>();
    private static final Map<String, AtomicInteger> pollCounts = new ConcurrentHashMap<>();

    private StubServer() {
    }

    /** Starts the server once on 127.0.0.1:18765, the port the app's strings name; returns the port. */
    public static synchronized int start() {
        if (server != null) {
            return port;
        }
        loadCatalogue();
        int wanted = 18765;
        try {
            HttpServer s = HttpServer.create(
                    new InetSocketAddress(InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1}), wanted), 64);
            ExecutorService p = Executors.newFixedThreadPool(8, r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            s.createContext("/", StubServer::handle);
            s.setExecutor(p);
            s.start();
            server = s;
            port = s.getAddress().getPort();
            return port;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start stub server on port " + wanted, e);
        }
    }

    /** Extra: clears request counts and polling state and restores the defaults (no failures, no throttle, 4.9.96/507, reference size). */
    public static void reset() {
        pathCounts.clear();
        pollCounts.clear();
        failing.clear();
        throttle = 0;
        referenceSize = 19125338;
        latestName = "4.9.96";
        latestCode = 507;
    }

    /** While set, all endpoints of converter "a", "b" or "c" answer HTTP 500. */
    public static void fail(String converter, boolean fail) {
        if (fail) {
            failing.add(converter);
        } else {
            failing.remove(converter);
        }
    }

    public static void setLatestVersion(String name, int code) {
        latestName = name;
        latestCode = code;
    }

    public static void setReferenceSize(int size) {
        referenceSize = size;
    }

    /** Media bodies are written in 4 KB chunks, sleeping this long between chunks. */
    public static void setThrottle(long millisPer4k) {
        throttle = millisPer4k;
    }

    /**
     * Deterministic media bytes: 64 KiB for .m4a/.mp3/.webm, 160 KiB for .mp4; 32-byte block i is
     * SHA-256 of the UTF-8 bytes of (name + i).
     */
    public static byte[] media(String name) {
        int size;
        if (name.endsWith(".m4a") || name.endsWith(".mp3") || name.endsWith(".webm")) {
            size = AUDIO_SIZE;
        } else if (name.endsWith(".mp4")) {
            size = VIDEO_SIZE;
        } else {
            throw new IllegalArgumentException("No media type for " + name);
        }
        byte[] out = new byte[size];
        MessageDigest md = sha256();
        for (int block = 0; block * 32 < size; block++) {
            byte[] d = md.digest((name + block).getBytes(StandardCharsets.UTF_8));
            System.arraycopy(d, 0, out, block * 32, Math.min(32, size - block * 32));
        }
        return out;
    }

    /** Number of requests received whose path starts with the prefix. */
    public static int requests(String pathPrefix) {
        int n = 0;
        for (Map.Entry<String, AtomicInteger> e : pathCounts.entrySet()) {
            if (e.getKey().startsWith(pathPrefix)) {
                n += e.getValue().get();
            }
        }
        return n;
    }

    public static void main(String[] args) throws InterruptedException {
        int p = start();
        System.out.println("Stub server listening on http://localhost:" + p);
        // the server's threads are daemons: wait for good
        Thread.currentThread().join();
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            pathCounts.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
            if (path.startsWith("/conv/")) {
                String[] parts = path.split("/", 4); // "", "conv", letter, rest
                String letter = parts.length > 2 ? parts[2] : "";
                if (failing.contains(letter)) {
                    error(ex, 500, "converter " + letter + " is failing");
                    return;
                }
                Map<String, String> form = "POST".equals(ex.getRequestMethod()) ? form(ex) : Collections.emptyMap();
                Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
                switch (path) {
                    case "/conv/a/info": convAInfo(ex, form); return;
                    case "/conv/a/convert": convAConvert(ex, form); return;
                    case "/conv/b/info": convBInfo(ex, form); return;
                    case "/conv/b/status": convBStatus(ex, form); return;
                    case "/conv/c/info": convCInfo(ex, query); return;
                    case "/conv/c/convert": convCConvert(ex, form); return;
                    case "/conv/c/convert/status": convCStatus(ex, form); return;
                    default: error(ex, 404, "no such endpoint"); return;
                }
            } else if (path.startsWith("/media/")) {
                String name = URLDecoder.decode(path.substring("/media/".length()), StandardCharsets.UTF_8);
                if (!isMediaName(name)) {
                    error(ex, 404, "no such media");
                    return;
                }
                sendBytes(ex, media(name), contentType(name));
            } else if (path.startsWith("/r2/video/") && path.endsWith(".mp4")) {
                r2(ex, path.substring("/r2/video/".length(), path.length() - ".mp4".length()));
            } else if (path.equals("/app/version")) {
                sendJson(ex, 200, "{\"version\":" + quote(latestName) + ",\"code\":" + latestCode
                        + ",\"link\":" + quote(base() + "/app/latest") + "}");
            } else if (path.equals("/app/latest")) {
                String name = latestName.replace("&", "&amp;").replace("<", "&lt;");
                send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><title>Version " + name
                        + "</title></head><body><h1>Latest version " + name + " (" + latestCode
                        + ")</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/thumb/") && path.endsWith(".jpg")) {
                thumb(ex, path.substring("/thumb/".length(), path.length() - ".jpg".length()));
            } else {
                error(ex, 404, "not found");
            }
        } catch (IOException e) {
            // Client went away (e.g. closed a media body early); nothing to answer.
        } catch (RuntimeException e) {
            try {
                error(ex, 500, String.valueOf(e));
            } catch (IOException | RuntimeException ignored) {
                // headers already sent
            }
        } finally {
            ex.close();
        }
    }

    private static void convAInfo(HttpExchange ex, Map<String, String> form) throws IOException {
        String id = videoId(form.get("url"));
        if (id == null) {
            error(ex, 404, "unknown video");
        } else if (!"mp3".equals(form.get("format"))) {
            error(ex, 400, "unsupported format");
        } else {
            sendJson(ex, 200, "{\"links\":{\"mp3\":{\"mp3128\":{\"property_id\":" + quote("a-" + id) + "}}}}");
        }
    }

    private static void convAConvert(HttpExchange ex, Map<String, String> form) throws IOException {
        String id = form.get("id");
        if (id == null || !ids.contains(id) || !("a-" + id).equals(form.get("property_id"))) {
            error(ex, 404, "unknown property");
        } else {
            sendJson(ex, 200, "{\"state\":\"done\",\"link\":" + quote(base() + "/media/" + id + ".mp3") + "}");
        }
    }

    private static void convBInfo(HttpExchange ex, Map<String, String> form) throws IOException {
        String id = videoId(form.get("quality"));
        String format = form.get("format");
        if (id == null) {
            error(ex, 404, "unknown video");
        } else if ("mp3".equals(format)) {
            sendJson(ex, 200, "{\"status\":\"ok\",\"links\":{\"mp3\":{\"mp3128\":{\"property_id\":"
                    + quote("b-" + id + "-mp3") + "}}}}");
        } else if ("mp4".equals(format)) {
            sendJson(ex, 200, "{\"status\":\"ok\",\"links\":{\"mp4\":{\"137\":{\"property_id\":"
                    + quote("b-" + id + "-mp4") + "}}}}");
        } else {
            error(ex, 400, "unsupported format");
        }
    }

    private static void convBStatus(HttpExchange ex, Map<String, String> form) throws IOException {
        String id = form.get("id");
        String prop = form.get("property_id");
        String media;
        if (id == null || !ids.contains(id)) {
            media = null;
        } else if (("b-" + id + "-mp3").equals(prop)) {
            media = id + ".mp3";
        } else if (("b-" + id + "-mp4").equals(prop)) {
            media = id + "-720p.mp4";
        } else {
            media = null;
        }
        if (media == null) {
            error(ex, 404, "unknown property");
            return;
        }
        int n = pollCounts.computeIfAbsent(prop, k -> new AtomicInteger()).incrementAndGet();
        if (n < 2) {
            sendJson(ex, 200, "{\"state\":\"converting\",\"progress\":" + (50 * n) + "}");
        } else {
            sendJson(ex, 200, "{\"state\":\"done\",\"link\":" + quote(base() + "/media/" + media) + "}");
        }
    }

    private static void convCInfo(HttpExchange ex, Map<String, String> query) throws IOException {
        String id = videoId(query.get("url"));
        if (id == null) {
            error(ex, 404, "unknown video");
        } else {
            sendJson(ex, 200, "{\"error\":false,\"data\":{\"tokens\":[{\"value\":" + quote(token(id)) + "}]}}");
        }
    }

    private static void convCConvert(HttpExchange ex, Map<String, String> form) throws IOException {
        String token = form.get("xsrf_token");
        String id = token == null ? null : tokenToId.get(token);
        if (id == null) {
            error(ex, 404, "unknown token");
        } else {
            sendJson(ex, 200, "{\"job_id\":" + quote("c-" + id) + "}");
        }
    }

    private static void convCStatus(HttpExchange ex, Map<String, String> form) throws IOException {
        String job = form.get("job_id");
        String id = job != null && job.startsWith("c-") ? job.substring(2) : null;
        if (id == null || !ids.contains(id)) {
            error(ex, 404, "unknown job");
            return;
        }
        int n = pollCounts.computeIfAbsent(job, k -> new AtomicInteger()).incrementAndGet();
        if (n < 2) {
            sendJson(ex, 200, "{\"status\":\"converting\"}");
        } else {
            sendJson(ex, 200, "{\"status\":\"finished\",\"download_url\":" + quote(base() + "/media/" + id + ".mp3") + "}");
        }
    }

    private static void r2(HttpExchange ex, String hex) throws IOException {
        String orig = null;
        if (hex.matches("[0-9a-fA-F]+")) {
            byte[] b = new BigInteger(hex, 16).toByteArray();
            int off = 0;
            while (off < b.length && b[off] == 0) {
                off++; // sign byte / zero padding
            }
            orig = new StringBuilder(new String(b, off, b.length - off, StandardCharsets.ISO_8859_1)).reverse().toString();
        }
        if ("r2-check".equals(orig)) {
            sendBytes(ex, new byte[referenceSize], "video/mp4");
        } else if (orig != null && ids.contains(orig)) {
            sendBytes(ex, media(orig + "-720p.mp4"), "video/mp4");
        } else {
            error(ex, 404, "no such video");
        }
    }

    /** A 120x90 JPEG in one colour, taken from the hash of the catalogue id. */
    private static void thumb(HttpExchange ex, String id) throws IOException {
        if (!ids.contains(id)) {
            error(ex, 404, "no such thumbnail");
            return;
        }
        BufferedImage image = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(id.hashCode() & 0xFFFFFF));
        g.fillRect(0, 0, 120, 90);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        send(ex, 200, "image/jpeg", out.toByteArray());
    }

    private static boolean isMediaName(String name) {
        if (name.matches("bundled[1-3]\\.m4a")) {
            return true;
        }
        for (String suffix : new String[] {".mp3", ".m4a", ".webm", "-360p.mp4", "-720p.mp4", "-1080p.mp4"}) {
            if (name.endsWith(suffix) && ids.contains(name.substring(0, name.length() - suffix.length()))) {
                return true;
            }
        }
        return false;
    }

    private static String contentType(String name) {
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".m4a")) {
            return "audio/mp4";
        } else if (name.endsWith(".webm")) {
            return "audio/webm";
        }
        return "video/mp4";
    }

    /** Full or ranged (Range: bytes=start- or bytes=start-end) answer, HEAD aware, throttled. */
    private static void sendBytes(HttpExchange ex, byte[] data, String type) throws IOException {
        int total = data.length;
        int start = 0;
        int end = total - 1;
        int code = 200;
        Headers h = ex.getResponseHeaders();
        h.set("Content-Type", type);
        h.set("Accept-Ranges", "bytes");
        String range = ex.getRequestHeaders().getFirst("Range");
        if (range != null) {
            Matcher m = Pattern.compile("\\s*bytes=(\\d+)-(\\d*)\\s*").matcher(range);
            if (m.matches()) {
                long s = Long.parseLong(m.group(1));
                long e = m.group(2).isEmpty() ? total - 1 : Math.min(Long.parseLong(m.group(2)), total - 1);
                if (s >= total || e < s) {
                    h.set("Content-Range", "bytes */" + total);
                    error(ex, 416, "range not satisfiable");
                    return;
                }
                start = (int) s;
                end = (int) e;
                code = 206;
                h.set("Content-Range", "bytes " + start + "-" + end + "/" + total);
            }
        }
        int len = end - start + 1;
        if ("HEAD".equals(ex.getRequestMethod())) {
            h.set("Content-Length", Integer.toString(len));
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, len);
        try (OutputStream out = ex.getResponseBody()) {
            for (int pos = start; pos <= end; pos += CHUNK) {
                long pause = throttle;
                if (pause > 0 && pos > start) {
                    try {
                        Thread.sleep(pause);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
                out.write(data, pos, Math.min(CHUNK, end + 1 - pos));
                out.flush();
            }
        }
    }

    private static synchronized void loadCatalogue() {
        if (ids != null) {
            return;
        }
        try {
            Set<String> set = new LinkedHashSet<>();
            Map<String, String> tokens = new HashMap<>();
            for (Catalogue.Entry e : Catalogue.load()) {
                set.add(e.id);
                tokens.put(token(e.id), e.id);
            }
            tokenToId = Collections.unmodifiableMap(tokens);
            ids = Collections.unmodifiableSet(set);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the catalogue", e);
        }
    }

    /** Catalogue id named by a video page url (watch?v=, youtu.be/, /shorts/), or null. */
    private static String videoId(String url) {
        if (url == null) {
            return null;
        }
        Matcher m = Pattern.compile("(?:[?&]v=|youtu\\.be/|/shorts/|/embed/)([A-Za-z0-9_-]{11})(?![A-Za-z0-9_-])").matcher(url);
        String id = m.find() ? m.group(1) : null;
        return id != null && ID.matcher(id).matches() && ids.contains(id) ? id : null;
    }

    private static String token(String id) {
        StringBuilder sb = new StringBuilder();
        for (byte b : sha256().digest(("c" + id).getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.substring(0, 16);
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base() {
        return "http://localhost:" + port;
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return parseForm(buf.toString(StandardCharsets.ISO_8859_1));
        }
    }

    /**
     * Parses a=b&c=d (form body or raw query). Values are URL-decoded. The converter C client puts the
     * page url into the query unencoded, so only the first '=' of a pair separates key and value.
     */
    private static Map<String, String> parseForm(String s) {
        Map<String, String> map = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return map;
        }
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        sendJson(ex, code, "{\"error\":true,\"message\":" + quote(message) + "}");
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
