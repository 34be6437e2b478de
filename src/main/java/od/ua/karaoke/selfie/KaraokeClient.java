/*
 * Polls a karaoke server's JSON HTTP API for playback state and, when the track or deck changes,
 * for timed lyrics, then hands both to a listener on the Android main thread. start() schedules
 * pollTask on one background thread. pollTask calls fetchState and fetchLyrics, which both go
 * through the blocking httpGet, and publishes the results in the volatile currentState and
 * currentLyrics fields so other threads can read them between polls.
 * State.getCurrentPositionSeconds extrapolates the song position from the phone's clock between
 * polls. Three failed polls in a row switch serverBaseUrl to DEFAULT_SERVER_URL.
 */
package od.ua.karaoke.selfie;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * KaraokeClient polls the karaoke HTTP server for song lyrics and playback state
 * and extrapolates the current playback position between polls.
 */
public class KaraokeClient {
    private static final String TAG = "KaraokeClient";

    public static final String DEFAULT_SERVER_URL = "https://karaoke-server.example";
    private String serverBaseUrl = DEFAULT_SERVER_URL;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ScheduledExecutorService executor;
    
    /**
     * Counts failed polls in a row; pollTask resets it on a successful ok state and after a
     * fallback, and setServerBaseUrl resets it when a new address is given.
     */
    private int consecutiveErrors = 0;

    private volatile State currentState = new State();
    private volatile Lyrics currentLyrics = null;
    /**
     * The -1 starting values can never equal a positive track id, so the first state with trackId
     * > 0 always triggers a lyrics load.
     */
    private long lastLoadedTrackId = -1;
    private int lastLoadedDeck = -1;
    
    // Default lead offset in seconds
    private double customLeadOffset = 0.25;

    private Listener listener;

    /**
     * Both callbacks are posted through mainHandler, so they run on the main looper and not on the
     * polling thread.
     */
    public interface Listener {
        /**
         * Invoked on the main thread when state or lyrics are updated.
         */
        void onStateUpdated(State state, Lyrics lyrics);
        
        /**
         * Invoked on the main thread on connection error.
         */
        void onConnectionError(String error);
    }

    public static class State {
        public boolean ok = false;
        public int deck = 1;
        public boolean playing = false;
        public double pos = 0.0;
        public double speed = 1.0;
        public double duration = 0.0;
        /**
         * Phone clock time in seconds at which pos was taken, set in fetchState rather than read
         * from the server, so extrapolation does not depend on the server's clock.
         */
        public double wall = 0.0;
        public String title = "";
        public String artist = "";
        public long trackId = 0;
        public double leadOffset = 0.25; // Seconds

        /** Gets the estimated current song position right now */
        public double getCurrentPositionSeconds() {
            // When paused the position is frozen, but the lead offset is still added so
            // highlighting stays consistent with the playing case.
            if (!playing) {
                return pos + leadOffset;
            }
            double nowWall = System.currentTimeMillis() / 1000.0;
            double elapsed = nowWall - wall;
            // A negative elapsed time can occur if the phone clock moves backwards; clamping keeps
            // the position from running behind pos.
            if (elapsed < 0) elapsed = 0;
            if (elapsed > 4.0) elapsed = 4.0; // Cap local extrapolation to prevent jumps if polling breaks
            // Example: pos 10.0, speed 1.0, wall 2 s ago and leadOffset 0.25 give 12.25; with 6 s
            // elapsed the cap holds the result at 14.25.
            return pos + (speed * elapsed) + leadOffset;
        }
    }

    public static class Line {
        public final double start;
        public final double end;
        public final String text;

        public Line(double start, double end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    public static class Word {
        public final double start;
        public final double end;
        public final String text;

        public Word(double start, double end, String text) {
            this.start = start;
            this.end = end;
            this.text = text;
        }
    }

    public static class Lyrics {
        public final List<Line> lines = new ArrayList<>();
        public final List<Word> words = new ArrayList<>();
    }

    /**
     * Creates a client for the given server address.
     */
    public KaraokeClient(String serverBaseUrl, Listener listener) {
        if (serverBaseUrl != null && !serverBaseUrl.isEmpty()) {
            // Addresses containing 10.10.10.15 are replaced by the default server
            if (serverBaseUrl.contains("10.10.10.15")) {
                serverBaseUrl = DEFAULT_SERVER_URL;
            }
            // Strips every trailing slash so that appending "/api/..." never yields a double
            // slash; for example, a value ending in "//" loses both. Null or empty input keeps
            // DEFAULT_SERVER_URL.
            this.serverBaseUrl = serverBaseUrl.replaceAll("/+$", "");
        }
        this.listener = listener;
    }

    /**
     * Dynamically sets the Karaoke server URL (e.g. from settings)
     */
    public void setServerBaseUrl(String url) {
        if (url != null && !url.isEmpty()) {
            String newUrl = url.contains("10.10.10.15") ? DEFAULT_SERVER_URL : url;
            this.serverBaseUrl = newUrl.replaceAll("/+$", "");
            // Clearing the error count gives the new address three fresh failures before pollTask
            // falls back to the default.
            consecutiveErrors = 0;
        }
    }

    public String getServerBaseUrl() {
        return this.serverBaseUrl;
    }

    public State getCurrentState() {
        return currentState;
    }

    public void setLeadOffset(double offset) {
        this.customLeadOffset = offset;
        // Writes straight into the live state so the view's next frame uses the new offset; the
        // next poll replaces the state with one built by fetchState.
        if (currentState != null) {
            currentState.leadOffset = offset;
        }
    }

    public double getLeadOffset() {
        return customLeadOffset;
    }

    public Lyrics getCurrentLyrics() {
        return currentLyrics;
    }

    /** Starts periodic polling (350ms) on background thread */
    public void start() {
        // Calling start twice does nothing while polling runs; after stop() sets executor to null,
        // a new executor is created.
        if (executor != null && !executor.isShutdown()) {
            return;
        }
        executor = Executors.newSingleThreadScheduledExecutor();
        // With a fixed delay the 350 ms gap begins after each poll finishes, so a slow request (up
        // to 3 s for state plus 4 s for lyrics) stretches the interval rather than overlapping
        // polls.
        executor.scheduleWithFixedDelay(this::pollTask, 0, 350, TimeUnit.MILLISECONDS);
    }

    /** Stops polling */
    public void stop() {
        if (executor != null) {
            // shutdownNow interrupts a poll in progress; a callback it has already posted to
            // mainHandler may still run after stop.
            executor.shutdownNow();
            executor = null;
        }
    }

    private void pollTask() {
        try {
            State newState = fetchState();
            // A null or ok=false state changes nothing: no callback is posted and the error count
            // is neither reset nor raised.
            if (newState != null && newState.ok) {
                currentState = newState;

                // Check if track changed, if so, load lyrics
                if (newState.trackId > 0 && (newState.trackId != lastLoadedTrackId || newState.deck != lastLoadedDeck || currentLyrics == null)) {
                    // fetchLyrics returns null on failure, leaving lastLoadedTrackId unchanged, so
                    // the same lyrics request is retried on the next poll.
                    Lyrics newLyrics = fetchLyrics(newState.deck);
                    if (newLyrics != null) {
                        currentLyrics = newLyrics;
                        lastLoadedTrackId = newState.trackId;
                        lastLoadedDeck = newState.deck;
                    }
                }

                consecutiveErrors = 0; // Reset on success!

                // Post listener callback on UI Thread
                mainHandler.post(() -> {
                    if (listener != null) {
                        listener.onStateUpdated(currentState, currentLyrics);
                    }
                });
            }
        } catch (Exception e) {
            Log.w(TAG, "Poll error: " + e.getMessage());
            consecutiveErrors++;
            
            // Fall back to the default server after 3 consecutive failed polls
            if (consecutiveErrors >= 3 && !DEFAULT_SERVER_URL.equals(serverBaseUrl)) {
                Log.i(TAG, "Falling back from " + serverBaseUrl + " to " + DEFAULT_SERVER_URL);
                serverBaseUrl = DEFAULT_SERVER_URL;
                consecutiveErrors = 0;
            }
            
            mainHandler.post(() -> {
                if (listener != null) {
                    listener.onConnectionError(e.getMessage());
                }
            });
        }
    }

    /** Fetches /api/sing/state */
    private State fetchState() throws Exception {
        String jsonStr = httpGet(serverBaseUrl + "/api/sing/state", 3000);
        JSONObject root = new JSONObject(jsonStr);
        
        State s = new State();
        // A missing "ok" counts as success; only an explicit false makes pollTask ignore the
        // response.
        s.ok = root.optBoolean("ok", true);
        s.deck = root.optInt("deck", 1);
        s.playing = root.optBoolean("playing", false);
        
        // Use position_ms if present, otherwise fall back to 'pos' in seconds
        double posSec = 0.0;
        // Millisecond fields take priority over the second-based ones; example: position_ms 61500
        // gives 61.5 s.
        if (root.has("position_ms")) {
            posSec = root.optDouble("position_ms") / 1000.0;
        } else if (root.has("pos")) {
            posSec = root.optDouble("pos", 0.0);
        }
        
        double durSec = 0.0;
        if (root.has("duration_ms")) {
            durSec = root.optDouble("duration_ms") / 1000.0;
        } else if (root.has("duration")) {
            durSec = root.optDouble("duration", 0.0);
        }
        
        double speed = root.optDouble("speed", 1.0);
        
        // Compensate for age of audio sample measurements if age is under 3 seconds
        if (root.has("sample_age_ms")) {
            double ageSec = root.optDouble("sample_age_ms") / 1000.0;
            // Example: position_ms 12000, sample_age_ms 500, speed 1.0 and playing gives pos 12.5;
            // an age of 3 s or more, or a paused track, is left uncorrected.
            if (ageSec > 0 && ageSec < 3.0 && s.playing) {
                posSec += ageSec * speed;
            }
        }
        
        s.pos = posSec;
        s.duration = durSec;
        s.speed = speed;
        // Set wall clock from the phone's current time
        s.wall = System.currentTimeMillis() / 1000.0;
        
        s.title = root.optString("title", "");
        s.artist = root.optString("artist", "");
        s.trackId = root.optLong("track_id", 0);
        
        // Any positive value from setLeadOffset overrides the server; 0 or a negative value defers
        // to lead_offset_ms, and then to 0.25 s if that field is absent.
        if (customLeadOffset > 0.0) {
            s.leadOffset = customLeadOffset;
        } else if (root.has("lead_offset_ms")) {
            s.leadOffset = root.optDouble("lead_offset_ms") / 1000.0;
        } else {
            s.leadOffset = 0.25;
        }
        
        return s;
    }

    /** Fetches /api/sing/lyrics?deck=N */
    private Lyrics fetchLyrics(int deck) {
        try {
            String jsonStr = httpGet(serverBaseUrl + "/api/sing/lyrics?deck=" + deck, 4000);
            JSONObject root = new JSONObject(jsonStr);
            
            Lyrics lyr = new Lyrics();
            
            // Parse lines: [[start, end, text]]
            JSONArray linesArr = root.optJSONArray("lines");
            if (linesArr != null) {
                for (int i = 0; i < linesArr.length(); i++) {
                    JSONArray item = linesArr.optJSONArray(i);
                    // Entries that are not arrays or have fewer than three elements are skipped,
                    // so malformed items drop out instead of failing the whole load.
                    if (item != null && item.length() >= 3) {
                        double start = item.optDouble(0);
                        double end = item.optDouble(1);
                        String text = item.optString(2);
                        lyr.lines.add(new Line(start, end, text));
                    }
                }
            }
            
            // Parse words: [[start, end, text]]
            JSONArray wordsArr = root.optJSONArray("words");
            if (wordsArr != null) {
                for (int i = 0; i < wordsArr.length(); i++) {
                    JSONArray item = wordsArr.optJSONArray(i);
                    if (item != null && item.length() >= 3) {
                        double start = item.optDouble(0);
                        double end = item.optDouble(1);
                        String text = item.optString(2);
                        lyr.words.add(new Word(start, end, text));
                    }
                }
            }
            
            return lyr;
        } catch (Exception e) {
            Log.w(TAG, "Lyrics load error: " + e.getMessage());
            return null;
        }
    }

    /** Quick blocking HTTP GET using standard HttpURLConnection */
    private String httpGet(String urlStr, int timeoutMs) throws Exception {
        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setRequestProperty("Accept", "application/json");
        
        int code = conn.getResponseCode();
        // A non-200 reply is turned into an exception, which pollTask counts as a failed poll.
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new Exception("HTTP " + code + " from " + urlStr);
        }
        
        try (BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                // Line breaks are normalised to '\n', and the trailing newline is harmless because
                // the JSON parser skips whitespace.
                sb.append(line).append('\n');
            }
            return sb.toString();
        } finally {
            conn.disconnect();
        }
    }
}
