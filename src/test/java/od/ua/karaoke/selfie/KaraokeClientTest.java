/*
 * Tests KaraokeClient's parsing and fallback rules against a JDK HttpServer on a loopback port
 * that answers the state and lyrics paths with whatever JSON and status the fields currently hold.
 * Each test sets the fields, then pollFor starts the client and waits until the state handler has
 * answered enough times before it reads the client's current state. The listener is null, so
 * results are read only through the client's getters.
 */
package od.ua.karaoke.selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** KaraokeClient's rules, against a tiny server with fixed answers. */
@RunWith(RobolectricTestRunner.class)
public class KaraokeClientTest {
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads these while the test thread changes them
     * between polls.
     */
    private volatile String state = "{}";
    private volatile String lyrics = "{}";
    private volatile int status = 200;
    /**
     * Rises only after a reply body has been written, so a count means the client may already hold
     * that answer.
     */
    private final AtomicInteger polls = new AtomicInteger();
    private KaraokeClient client;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS choose a free port, and the client URL is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/sing/state", ex -> {
            answer(ex, status, state);
            polls.incrementAndGet();
        });
        server.createContext("/api/sing/lyrics", ex -> answer(ex, 200, lyrics));
        server.start();
        client = new KaraokeClient("http://127.0.0.1:" + server.getAddress().getPort() + "/", null);
    }

    private static void answer(HttpExchange ex, int code, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    @After
    public void tearDown() {
        client.stop();
        server.stop(0);
    }

    /** Starts polling and returns the state once the given number of polls more have been answered. */
    private KaraokeClient.State pollFor(int count) throws InterruptedException {
        client.start();
        // The target is relative to the current count, so each call waits for fresh polls. After
        // 200 × 25 ms, about 5 s, the loop gives up without failing and leaves the assertion to
        // report it.
        int target = polls.get() + count;
        for (int i = 0; i < 200 && polls.get() < target; i++) {
            Thread.sleep(25);
        }
        // Gives the client a further 50 ms, because the count rises once the body is sent but
        // before the client has parsed it.
        Thread.sleep(50);
        return client.getCurrentState();
    }

    @Test
    public void positionMsWinsOverPosAndYoungSamplesMoveOnlyAPlayingPosition() throws Exception {
        // position_ms 12500 gives 12.5 s and overrides pos 3; the state is paused, so
        // sample_age_ms does not move it.
        state = "{\"position_ms\":12500,\"pos\":3,\"playing\":false,\"sample_age_ms\":400}";
        assertEquals(12.5, pollFor(1).pos, 1e-9);
        // Playing with a 400 ms old sample gives 3 + 0.4 = 3.4. Waiting two polls makes sure the
        // earlier answer has been replaced.
        state = "{\"pos\":3,\"playing\":true,\"sample_age_ms\":400}";
        assertEquals(3.4, pollFor(2).pos, 1e-9);
        // A 3000 ms old sample is not added, which leaves 3.0.
        state = "{\"pos\":3,\"playing\":true,\"sample_age_ms\":3000}";
        assertEquals(3.0, pollFor(2).pos, 1e-9);
    }

    @Test
    public void positiveLocalLeadOffsetWinsOverTheServers() throws Exception {
        // lead_offset_ms 100 is 0.1 s from the server. A local 0.5 overrides it, and a local 0
        // lets the server's value through.
        state = "{\"pos\":1,\"lead_offset_ms\":100}";
        client.setLeadOffset(0.5);
        assertEquals(0.5, pollFor(1).leadOffset, 1e-9);
        client.setLeadOffset(0);
        assertEquals(0.1, pollFor(2).leadOffset, 1e-9);
    }

    @Test
    public void okFalseChangesNothing() throws Exception {
        state = "{\"title\":\"Перша\",\"pos\":1}";
        assertEquals("Перша", pollFor(1).title);
        // ok false drops the whole answer, so the title from the first poll stays.
        state = "{\"ok\":false,\"title\":\"Друга\",\"pos\":2}";
        assertEquals("Перша", pollFor(2).title);
    }

    @Test
    public void lyricEntriesWithFewerThanThreeItemsAreSkipped() throws Exception {
        // The entries [3,4] and [5,6] lack text and are dropped, which leaves two lines and one
        // word. The state gives a track_id and deck before the lyrics are read.
        lyrics = "{\"lines\":[[1,2,\"раз\"],[3,4],[5,6,\"два\"]],\"words\":[[1,2,\"раз\"],[5,6]]}";
        state = "{\"track_id\":7,\"deck\":1}";
        pollFor(1);
        KaraokeClient.Lyrics loaded = client.getCurrentLyrics();
        assertEquals(2, loaded.lines.size());
        assertEquals("два", loaded.lines.get(1).text);
        assertEquals(1, loaded.words.size());
    }

    @Test
    public void threeFailedPollsFallBackToTheDefaultServer() throws Exception {
        // Every state request now gets 500. After two failed polls the client still points at the
        // test server, and the third moves it to DEFAULT_SERVER_URL.
        status = 500;
        pollFor(2);
        assertTrue(client.getServerBaseUrl().startsWith("http://127.0.0.1:"));
        pollFor(1);
        assertEquals(KaraokeClient.DEFAULT_SERVER_URL, client.getServerBaseUrl());
        // A client built with this address reports the default URL straight after construction.
        assertEquals(KaraokeClient.DEFAULT_SERVER_URL, new KaraokeClient("http://10.10.10.15:8899", null).getServerBaseUrl());
    }
}
