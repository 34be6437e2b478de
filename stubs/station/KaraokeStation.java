/*
 * Stand-in for the karaoke station (the DJ's "пульт"): the maker's server, which can't be had
 * here. A small working replacement written from the app's calls. It plays one song read from a
 * JSON file, serves its state, lyrics and bootstrap, sends the UDP beacon to 127.0.0.1:8898, takes
 * the guests' uploads (resumable and direct) into a folder and lists each guest's takes.
 * It listens on 127.0.0.1 only and uses nothing but the JDK.
 *
 * Run from the project's folder: java stubs/station/KaraokeStation.java [port] [song.json]
 */
package station;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class KaraokeStation {
    private static final int BEACON_PORT = 8898;

    private final HttpServer server;
    private final ScheduledExecutorService beacon = Executors.newSingleThreadScheduledExecutor();
    private final Map<String, Object> song;
    private final long durationMs;
    private final Path takesDir;
    private final boolean resumable;
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();
    private final Map<String, Take> takes = new ConcurrentHashMap<>();

    private boolean playing = true;
    private long startedAt = System.currentTimeMillis();
    private long heldMs;

    private static final class Upload {
        String token;
        String title;
        String filename;
        long totalSize;
        long received;
        Path part;
    }

    private static final class Take {
        int order;
        String id;
        String token;
        String title;
        String file;
        boolean timelineVisible;
    }

    public KaraokeStation(int port, Path songFile) throws IOException {
        this(port, songFile, null, true);
    }

    /**
     * @param takesDir where takes are kept; a new temp folder when null
     * @param resumable false for an older station without /api/sing/upload/init and /finish
     */
    @SuppressWarnings("unchecked")
    public KaraokeStation(int port, Path songFile, Path takesDir, boolean resumable) throws IOException {
        song = (Map<String, Object>) new Json(Files.readString(songFile)).value();
        durationMs = ((Number) song.get("duration_ms")).longValue();
        this.takesDir = takesDir != null ? takesDir : Files.createTempDirectory("karaoke-takes");
        this.resumable = resumable;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    public void start() {
        server.start();
        beacon.scheduleAtFixedRate(this::sendBeacon, 0, 1, TimeUnit.SECONDS);
    }

    public void stop() {
        beacon.shutdownNow();
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + getPort();
    }

    /** The DJ's console pauses and plays; the app never does. */
    public synchronized void setPlaying(boolean play) {
        if (play == playing) return;
        if (play) {
            startedAt = System.currentTimeMillis() - heldMs;
        } else {
            heldMs = positionMs();
        }
        playing = play;
    }

    private synchronized long positionMs() {
        return playing ? (System.currentTimeMillis() - startedAt) % durationMs : heldMs;
    }

    private synchronized boolean isPlaying() {
        return playing;
    }

    private void sendBeacon() {
        byte[] msg = Json.write(obj("service", "karaoke-station", "url", url())).getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(msg, msg.length, InetAddress.getLoopbackAddress(), BEACON_PORT));
        } catch (IOException e) {
            System.err.println("Beacon not sent: " + e.getMessage());
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            switch (ex.getRequestMethod() + " " + path) {
                case "GET /api/sing/state":
                    send(ex, 200, obj("ok", true, "deck", 1, "playing", isPlaying(), "position_ms", positionMs(),
                            "duration_ms", durationMs, "speed", 1.0, "title", song.get("title"),
                            "artist", song.get("artist"), "track_id", song.get("track_id")));
                    break;
                case "GET /api/sing/lyrics":
                    if ("1".equals(q.get("deck"))) {
                        send(ex, 200, obj("ok", true, "lines", song.get("lines"), "words", song.get("words")));
                    } else {
                        send(ex, 404, obj("ok", false, "error", "no such deck"));
                    }
                    break;
                case "GET /api/sing/bootstrap":
                    send(ex, 200, obj("ok", true, "evening_date", LocalDate.now().toString(), "lan_api_url", url()));
                    break;
                case "POST /api/sing/upload/init":
                    if (resumable) initUpload(ex, body(ex)); else notFound(ex);
                    break;
                case "POST /api/sing/upload/finish":
                    if (resumable) finishUpload(ex, body(ex)); else notFound(ex);
                    break;
                case "PATCH /api/sing/upload":
                    receiveChunk(ex, q);
                    break;
                case "POST /api/sing/upload":
                    String ext = q.getOrDefault("ext", "mp4");
                    Take take = newTake(null, q.getOrDefault("title", "song"), ext);
                    Files.write(takesDir.resolve(take.file), ex.getRequestBody().readAllBytes());
                    takes.put(take.id, take);
                    send(ex, 200, obj("ok", true, "take_id", take.id));
                    break;
                case "GET /api/sing/takes":
                    send(ex, 200, obj("ok", true, "takes", takesOf(q.get("client_token"))));
                    break;
                case "POST /api/sing/take/visibility":
                    setVisibility(ex, body(ex));
                    break;
                default:
                    serveMedia(ex, path);
            }
        } catch (RuntimeException e) {
            send(ex, 400, obj("ok", false, "error", String.valueOf(e.getMessage())));
        }
    }

    private void initUpload(HttpExchange ex, Map<String, Object> req) throws IOException {
        Upload up = new Upload();
        up.token = (String) req.get("client_token");
        up.title = (String) req.getOrDefault("title", "song");
        up.filename = (String) req.getOrDefault("filename", "video.mp4");
        up.totalSize = ((Number) req.get("total_size")).longValue();
        long chunkSize = ((Number) req.get("chunk_size")).longValue();
        String id = "up" + ids.incrementAndGet();
        up.part = takesDir.resolve(id + ".part");
        Files.write(up.part, new byte[0]);
        uploads.put(id, up);
        send(ex, 200, obj("ok", true, "upload_id", id, "total_chunks", (up.totalSize + chunkSize - 1) / chunkSize));
    }

    private void receiveChunk(HttpExchange ex, Map<String, String> q) throws IOException {
        Upload up = uploads.get(q.get("upload_id"));
        byte[] chunk = ex.getRequestBody().readAllBytes();
        if (up == null) {
            send(ex, 404, obj("ok", false, "error", "unknown upload"));
            return;
        }
        synchronized (up) {
            if (Long.parseLong(q.get("offset")) != up.received) {
                send(ex, 409, obj("ok", false, "error", "offset mismatch", "received", up.received));
                return;
            }
            Files.write(up.part, chunk, StandardOpenOption.APPEND);
            up.received += chunk.length;
        }
        send(ex, 200, obj("ok", true, "received", up.received));
    }

    private void finishUpload(HttpExchange ex, Map<String, Object> req) throws IOException {
        String id = (String) req.get("upload_id");
        Upload up = uploads.get(id);
        if (up == null || up.received != up.totalSize) {
            send(ex, up == null ? 404 : 409, obj("ok", false, "error", "upload incomplete"));
            return;
        }
        uploads.remove(id);
        int dot = up.filename.lastIndexOf('.');
        Take take = newTake(up.token, up.title, dot >= 0 ? up.filename.substring(dot + 1) : "mp4");
        Files.move(up.part, takesDir.resolve(take.file));
        takes.put(take.id, take);
        send(ex, 200, obj("ok", true, "take_id", take.id));
    }

    private Take newTake(String token, String title, String ext) {
        Take take = new Take();
        take.order = ids.incrementAndGet();
        take.id = "take" + take.order;
        take.token = token;
        take.title = title;
        take.file = take.id + "." + ext.replaceAll("[^A-Za-z0-9]", "");
        return take;
    }

    private List<Object> takesOf(String token) {
        List<Object> list = new ArrayList<>();
        takes.values().stream()
                .filter(t -> t.token != null && t.token.equals(token))
                .sorted((a, b) -> b.order - a.order)
                .forEach(t -> list.add(obj("take_id", t.id, "title", t.title, "status", "uploaded",
                        "status_text", "Файл отримано", "has_master", false,
                        "timeline_visible", t.timelineVisible, "original_url", "/media/" + t.file)));
        return list;
    }

    private void setVisibility(HttpExchange ex, Map<String, Object> req) throws IOException {
        Take take = takes.get(String.valueOf(req.get("take_id")));
        if (take == null) {
            send(ex, 404, obj("ok", false, "error", "unknown take"));
        } else if (take.token == null || !take.token.equals(req.get("client_token"))) {
            send(ex, 403, obj("ok", false, "error", "not your take"));
        } else {
            take.timelineVisible = Boolean.TRUE.equals(req.get("timeline_visible"));
            send(ex, 200, obj("ok", true, "timeline_visible", take.timelineVisible));
        }
    }

    private void serveMedia(HttpExchange ex, String path) throws IOException {
        String name = path.startsWith("/media/") ? path.substring("/media/".length()) : "";
        boolean known = takes.values().stream().anyMatch(t -> t.file.equals(name));
        if (!"GET".equals(ex.getRequestMethod()) || !known) {
            notFound(ex);
            return;
        }
        reply(ex, 200, "video/mp4", Files.readAllBytes(takesDir.resolve(name)));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, obj("ok", false, "error", "not found"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> body(HttpExchange ex) throws IOException {
        return (Map<String, Object>) new Json(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).value();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void send(HttpExchange ex, int code, Object body) throws IOException {
        reply(ex, code, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** Just enough JSON for the song file and the app's requests: objects, arrays, strings, numbers, literals. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skipSpace();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                if (closes('}')) return m;
                do {
                    skipSpace();
                    String key = (String) value();
                    skipSpace();
                    expect(':');
                    m.put(key, value());
                    skipSpace();
                } while (s.charAt(i++) == ',');
                return m;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (closes(']')) return list;
                do {
                    list.add(value());
                    skipSpace();
                } while (s.charAt(i++) == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder b = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c == '\\') {
                        c = s.charAt(i++);
                        if (c == 'u') {
                            c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                            i += 4;
                        } else if ("bfnrt".indexOf(c) >= 0) {
                            c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                        }
                    }
                    b.append(c);
                }
                return b.toString();
            }
            int start = i;
            while (i < s.length() && ",:]} \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            switch (word) {
                case "true": return true;
                case "false": return false;
                case "null": return null;
                default: return word.matches("-?\\d+") ? (Object) Long.parseLong(word) : (Object) Double.parseDouble(word);
            }
        }

        private boolean closes(char close) {
            i++;
            skipSpace();
            if (s.charAt(i) != close) return false;
            i++;
            return true;
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + (i - 1));
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        static String write(Object v) {
            if (v instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                return b.append('"').toString();
            }
            if (v instanceof Map) {
                StringBuilder b = new StringBuilder("{");
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                }
                return b.append('}').toString();
            }
            if (v instanceof List) {
                StringBuilder b = new StringBuilder("[");
                for (Object item : (List<?>) v) {
                    if (b.length() > 1) b.append(',');
                    b.append(write(item));
                }
                return b.append(']').toString();
            }
            return String.valueOf(v);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8899;
        Path songFile = Paths.get(args.length > 1 ? args[1] : "stubs/station/song.json");
        KaraokeStation station = new KaraokeStation(port, songFile);
        station.start();
        System.out.println("Karaoke station stand-in at " + station.url() + ", takes in " + station.takesDir);
    }
}
