/*
 * Shared helpers for the tests that need a station. They start a KaraokeStation on port 0 serving
 * the song file, step the Robolectric main looper while waiting on a condition, and tear down the
 * screen, the station and any running discovery between tests. allowPatch and finish reach private
 * JDK and app fields by name through reflection, so they depend on those fields existing.
 */
package od.ua.karaoke.selfie;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import station.KaraokeStation;

/** Test helpers: the station stand-in on a free port, waiting on the app, closing the screen. */
final class TestStation {
    /**
     * A relative path, resolved against the directory the tests run in.
     */
    static final Path SONG = Paths.get("stubs/station/song.json");

    private TestStation() {}

    static KaraokeStation start(Path takesDir, boolean resumable) throws Exception {
        // Port 0 gives the station a free port. Tests that store no uploads pass a null takesDir,
        // and resumable chooses whether the station offers the chunked upload or only the direct
        // one.
        KaraokeStation station = new KaraokeStation(0, SONG, takesDir, resumable);
        station.start();
        return station;
    }

    /**
     * Android's HTTP stack sends PATCH, which the JDK's HttpURLConnection refuses: the tests let it,
     * in place of TRACE, which nothing here sends.
     */
    static void allowPatch() throws Exception {
        Field f = HttpURLConnection.class.getDeclaredField("methods");
        f.setAccessible(true);
        // The JDK's static array is changed in place, so the change lasts for the rest of the JVM;
        // the contains check makes later calls do nothing.
        String[] methods = (String[]) f.get(null);
        if (!Arrays.asList(methods).contains("PATCH")) {
            methods[Arrays.asList(methods).indexOf("TRACE")] = "PATCH";
        }
    }

    /**
     * Runs the main looper's due tasks one at a time while real time passes, until done holds
     * after one of them (so that a passing screen state is seen too).
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Up to 600 rounds of 25 ms, about 15 s of real time and of shadow clock time, before
        // failing.
        for (int i = 0; i < 600; i++) {
            if (done.getAsBoolean()) return;
            while (!main.isIdle()) {
                main.runOneTask();
                if (done.getAsBoolean()) return;
            }
            Thread.sleep(25);
            // Advancing the shadow clock makes delayed main-thread posts due in the next round.
            ShadowSystemClock.advanceBy(Duration.ofMillis(25));
        }
        fail("timed out waiting");
    }

    /**
     * Closes the screen, stops the station and waits until NetworkDiscovery's one search at a time has ended, so
     * that the next test's search is not skipped.
     */
    static void finish(ActivityController<MainActivity> controller, KaraokeStation station) throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (station != null) {
            station.stop();
        }
        // Reads the static isDiscovering flag by reflection; the wait ends after about 10 s even
        // if the flag stays set.
        Field f = NetworkDiscovery.class.getDeclaredField("isDiscovering");
        f.setAccessible(true);
        AtomicBoolean discovering = (AtomicBoolean) f.get(null);
        for (int i = 0; i < 200 && discovering.get(); i++) {
            Thread.sleep(50);
        }
    }
}
