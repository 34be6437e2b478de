/*
 * Tests sending a video to a KaraokeStation that stores takes in a temporary folder, both from
 * MainActivity and from Uploader directly, then checks the stored bytes and the guest's takes
 * list. VIDEO holds 1,300,000 seeded random bytes, so every run uploads the same content and
 * storedTake can compare it byte for byte. setUpClass enables PATCH once for the class, before any
 * test runs. The tests then wait with TestStation.await while upload threads run and their results
 * reach the main looper.
 */
package od.ua.karaoke.selfie;

import static od.ua.karaoke.selfie.MainActivityTest.text;
import static od.ua.karaoke.selfie.TestStation.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ProgressBar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import station.KaraokeStation;

/** Sending a video to the station, and the guest's takes. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * Filled in setUpClass from seed 7, so the content is the same on every run.
     */
    private static final byte[] VIDEO = new byte[1_300_000];

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private KaraokeStation station;
    private ActivityController<MainActivity> controller;

    @BeforeClass
    public static void setUpClass() throws Exception {
        new Random(7).nextBytes(VIDEO);
        TestStation.allowPatch();
    }

    @After
    public void tearDown() throws Exception {
        TestStation.finish(controller, station);
    }

    private MainActivity open(String server) {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("karaoke-selfie://connect?server=" + server));
        controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        return controller.get();
    }

    /** Picks VIDEO in the screen's picker and taps upload. */
    private void pickAndUpload(MainActivity a) {
        // The fake content resolver answers both the name-and-size query and the stream read for
        // this one URI.
        Uri uri = Uri.parse("content://picker.test/video/1");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
        cursor.setResults(new Object[][] {{"take.mp4", (long) VIDEO.length}});
        shadowOf(a.getContentResolver()).setCursor(uri, cursor);
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(VIDEO));
        a.findViewById(R.id.btnPickVideo).performClick();
        // Completes the picker request with the chosen URI, as a user's pick would.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        a.findViewById(R.id.btnUploadVideo).performClick();
    }

    private byte[] storedTake() throws Exception {
        try (Stream<Path> files = Files.list(folder.getRoot().toPath())) {
            // Skips .part files and reads the first remaining file; each test expects exactly one
            // finished take.
            Path take = files.filter(p -> !p.toString().endsWith(".part")).collect(Collectors.toList()).get(0);
            return Files.readAllBytes(take);
        }
    }

    @Test
    public void pickedVideoGoesUpInChunksAndShowsInTakes() throws Exception {
        station = TestStation.start(folder.getRoot().toPath(), true);
        MainActivity a = open(station.url());
        pickAndUpload(a);
        await(() -> text(a, R.id.tvUploadStatus).equals("✓ Відео прийнято! Зіставляємо звук..."));
        // The progress bar ends full.
        assertEquals(100, ((ProgressBar) a.findViewById(R.id.pbUpload)).getProgress());
        assertArrayEquals(VIDEO, storedTake());
        // Only the resumable upload carries the guest's token, so only it lists the take.
        ViewGroup takes = a.findViewById(R.id.containerTakesList);
        await(() -> takes.getChildCount() == 1);
    }

    @Test
    public void olderStationGetsTheDirectUpload() throws Exception {
        // With resumable false the station offers no chunked upload, and the file still arrives
        // intact through the direct upload.
        station = TestStation.start(folder.getRoot().toPath(), false);
        MainActivity a = open(station.url());
        pickAndUpload(a);
        await(() -> text(a, R.id.tvUploadStatus).equals("✓ Відео прийнято! Зіставляємо звук..."));
        assertArrayEquals(VIDEO, storedTake());
    }

    @Test
    public void noStationShowsTheErrorAndEnablesUploadAgain() throws Exception {
        // Starting and then stopping a station leaves a URL on a port that nothing listens on.
        station = TestStation.start(null, true);
        String gone = station.url();
        station.stop();
        MainActivity a = open(gone);
        pickAndUpload(a);
        // The click disables upload at once, before the failure comes back.
        assertTrue(!a.findViewById(R.id.btnUploadVideo).isEnabled());
        await(() -> text(a, R.id.tvUploadStatus).startsWith("Помилка: "));
        // The error enables the button again for another try.
        assertTrue(a.findViewById(R.id.btnUploadVideo).isEnabled());
    }

    private static String upload(File file, String server) throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        // Uses the token MainActivity stored, so the take is listed for this guest.
        String token = MainActivityTest.prefs().getString("client_token", null);
        Uploader.uploadVideo(file, "Вогники над морем", 12.5, 101, server, token, new Uploader.Callback() {
            @Override
            public void onSuccess(String responseBody) {
                result.set(responseBody);
            }

            @Override
            public void onError(String errorMessage) {
                result.set("error: " + errorMessage);
            }

            @Override
            public void onProgress(int percentage, long sentBytes, long totalBytes) {}
        });
        // await steps the main looper while it waits, so callbacks posted there are also
        // delivered.
        await(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void uploadedFileListsAsATakeThatCanBePlayedSharedAndShown() throws Exception {
        station = TestStation.start(folder.getRoot().toPath(), true);
        MainActivity a = open(station.url());
        View empty = a.findViewById(R.id.tvEmptyTakes);
        // The empty-takes label shows once the first takes request has returned no takes.
        await(() -> empty.getVisibility() == View.VISIBLE);

        File video = folder.newFile("clip.mov");
        Files.write(video.toPath(), VIDEO);
        // A direct Uploader call, outside the screen. The reply names the take, and its stored
        // file takes that id plus the source's .mov extension.
        String reply = upload(video, station.url());
        assertTrue(reply, reply.contains("\"take_id\":\"take2\""));
        assertArrayEquals(VIDEO, Files.readAllBytes(folder.getRoot().toPath().resolve("take2.mov")));

        // ACTION_MY_VIDEOS, the same action the overlay notification sends, opens the takes list.
        controller.newIntent(new Intent("ACTION_MY_VIDEOS"));
        ViewGroup takes = a.findViewById(R.id.containerTakesList);
        await(() -> takes.getChildCount() == 1);
        assertEquals(View.GONE, empty.getVisibility());
        // Card layout: the title row first, then the play and share buttons, then the timeline
        // checkbox.
        ViewGroup card = (ViewGroup) takes.getChildAt(0);
        ViewGroup titleRow = (ViewGroup) card.getChildAt(0);
        assertEquals("🎬 Вогники над морем", text(titleRow.getChildAt(0)));
        assertEquals("Файл отримано", text(titleRow.getChildAt(1)));

        ViewGroup buttons = (ViewGroup) card.getChildAt(1);
        buttons.getChildAt(0).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // Play opens the stored file under the station's /media path.
        assertEquals(station.url() + "/media/take2.mov", play.getDataString());
        buttons.getChildAt(1).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());

        ((CheckBox) card.getChildAt(2)).performClick();
        await(() -> "✓ Додано на таймлайн вечора".equals(ShadowToast.getTextOfLatestToast()));
        String listed = new String(new URL(station.url() + "/api/sing/takes?client_token="
                + MainActivityTest.prefs().getString("client_token", null)).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(listed, listed.contains("\"timeline_visible\":true"));
    }

    @Test
    public void emptyFileIsRefused() throws Exception {
        // A zero-length file ends with the not-found-or-empty error message.
        assertEquals("error: Файл відео не знайдено або він порожній", upload(folder.newFile("empty.mp4"), "http://127.0.0.1:9"));
    }
}
