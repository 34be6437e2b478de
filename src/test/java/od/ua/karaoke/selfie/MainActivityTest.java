/*
 * Drives MainActivity under Robolectric with the overlay permission denied or granted. It checks
 * the settings buttons, the stored preferences, the permission prompt, the prompter start and the
 * video picker. It also starts OverlayService from the exact intent the screen sent, so the extras
 * the screen writes and the ones the service reads are checked together. The static helpers read a
 * TextView's text, a view's solid background colour, the app preferences and the overlay cards a
 * service has added; StationTest and UploadTest reuse them.
 */
package od.ua.karaoke.selfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Background of the selected choice button; the settings test shows an unselected one as
     * 0xFF21262D.
     */
    static final int HIGHLIGHT = 0xFF1F4277;

    private ActivityController<MainActivity> controller;

    private MainActivity start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // Closes the activity and waits for discovery to end even after a failed test; there is no
        // station to stop, so null is passed.
        TestStation.finish(controller, null);
    }

    static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("selfie_karaoke_prefs", 0);
    }

    static int background(Activity a, int id) {
        // The cast assumes the view's background is a ColorDrawable.
        return ((ColorDrawable) a.findViewById(id).getBackground()).getColor();
    }

    @Test
    public void startLoadsSettingsKeepsTokenAndAsksForOverlayPermission() {
        MainActivity a = start(new Intent());
        // Fresh preferences give the defaults: a 0.25 s lead shown as +250мс and card position 60
        // highlighted. The first start also stores a client token with the usr_ prefix.
        assertEquals("+250мс", text(a, R.id.tvLeadOffset));
        assertEquals(HIGHLIGHT, background(a, R.id.btnOffset250));
        assertEquals(HIGHLIGHT, background(a, R.id.btnY60));
        SharedPreferences sp = prefs();
        assertTrue(sp.getString("client_token", "").startsWith("usr_"));

        assertEquals("Потрібен дозвіл на показ поверх вікон", text(a, R.id.tvPermissionTitle));
        a.findViewById(R.id.btnGrantPermission).performClick();
        // The grant button opens the system overlay setting with this package's URI.
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:od.ua.karaoke.selfie", settings.getDataString());

        // Without the permission the prompter refuses and opens the same setting.
        a.findViewById(R.id.btnStartCameraOverlay).performClick();
        assertEquals("Спочатку надайте дозвіл на показ поверх вікон", ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).getNextStartedActivity().getAction());
        // Without the permission no service is started.
        assertEquals(null, shadowOf(a).getNextStartedService());
    }

    @Test
    public void settingsAreSavedHighlightedAndShown() {
        MainActivity a = start(new Intent());
        a.findViewById(R.id.btnY80).performClick();
        a.findViewById(R.id.btnOffset500).performClick();
        SharedPreferences sp = prefs();
        assertEquals(80, sp.getInt("card_y", 0));
        // The lead offset is stored as the string "0.5", while card_y is stored as an int.
        assertEquals("0.5", sp.getString("lead_offset", null));
        assertEquals("+500мс", text(a, R.id.tvLeadOffset));
        assertEquals(HIGHLIGHT, background(a, R.id.btnY80));
        assertEquals(0xFF21262D, background(a, R.id.btnY60));

        a.findViewById(R.id.btnOffset0).performClick();
        // Zero shows as 0мс, with no plus sign.
        assertEquals("0мс", text(a, R.id.tvLeadOffset));
    }

    static List<LyricsView> overlayCards(OverlayService service) {
        WindowManager wm = service.getSystemService(WindowManager.class);
        // Collects the views added through the shadow WindowManager and keeps only LyricsView
        // cards, so other windows do not count.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews().stream().filter(v -> v instanceof LyricsView)
                .map(v -> (LyricsView) v).collect(Collectors.toList());
    }

    @Test
    public void prompterStartsOverlayThenCameraAndFollowsSettings() {
        // A static shadow setting that grants the overlay permission for this test.
        ShadowSettings.setCanDrawOverlays(true);
        MainActivity a = start(new Intent());
        a.findViewById(R.id.btnStartCameraOverlay).performClick();
        Intent svc = shadowOf(a).getNextStartedService();
        assertEquals(OverlayService.class.getName(), svc.getComponent().getClassName());
        assertEquals("https://sing-server.example", svc.getStringExtra("server_url"));
        assertEquals(0.25, svc.getDoubleExtra("lead_offset", 0), 0);
        assertEquals(60, svc.getIntExtra("card_y", 0));
        // The camera is opened after the service on a delay; running 250 ms of main-looper time
        // makes that post due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA, shadowOf(a).getNextStartedActivity().getAction());

        // The service is built from the very intent the screen sent, so the extras are checked end
        // to end.
        ServiceController<OverlayService> sc = Robolectric.buildService(OverlayService.class, svc).create().startCommand(0, 1);
        OverlayService service = sc.get();
        float density = service.getResources().getDisplayMetrics().density;
        assertTrue(OverlayService.isRunning());
        List<LyricsView> cards = overlayCards(service);
        assertEquals(1, cards.size());
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) cards.get(0).getLayoutParams();
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, lp.type);
        // y is card_y times density, truncated to an int.
        assertEquals((int) (60 * density), lp.y);
        Notification n = shadowOf(service).getLastForegroundNotification();
        // The two notification actions carry ACTION_PICK and ACTION_MY_VIDEOS, which the other
        // tests send to MainActivity.
        assertEquals(Arrays.asList("ACTION_PICK", "ACTION_MY_VIDEOS"), Arrays.asList(
                shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction(),
                shadowOf(n.actions[1].actionIntent).getSavedIntent().getAction()));

        controller.pause().resume(); // back from the camera app
        // After resuming while the service runs, the stop button is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnStopOverlay).getVisibility());
        a.findViewById(R.id.btnY100).performClick();
        // Choosing 100 sends a new start intent. The second start command moves the existing card,
        // so there is still one card, now at 100 dp.
        sc.withIntent(shadowOf(a).getNextStartedService()).startCommand(0, 2);
        cards = overlayCards(service);
        assertEquals(1, cards.size());
        assertEquals((int) (100 * density), ((WindowManager.LayoutParams) cards.get(0).getLayoutParams()).y);

        // Destroying the service clears the running flag and removes the card window.
        sc.destroy();
        assertFalse(OverlayService.isRunning());
        assertTrue(overlayCards(service).isEmpty());
    }

    @Test
    public void pickActionOpensPickerAndShowsChosenVideo() {
        // Started with ACTION_PICK, the screen opens the system media picker after a delay, which
        // 300 ms of looper time covers.
        MainActivity a = start(new Intent("ACTION_PICK"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        assertFalse(a.findViewById(R.id.layoutSelectedVideo).isShown());

        Uri uri = Uri.parse("content://picker.test/video/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Arrays.asList(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE));
        // 1,300,000 bytes is 1300000 / 1048576 ≈ 1.24 МБ, shown as 1.2 МБ.
        cursor.setResults(new Object[][] {{"take.mp4", 1_300_000L}});
        shadowOf(a.getContentResolver()).setCursor(uri, cursor);
        // The picker result goes through the content resolver query for the name and size, and
        // shows the chosen video with upload enabled.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("🎬 take.mp4 (1.2 МБ)", text(a, R.id.tvSelectedVideoInfo));
        assertTrue(a.findViewById(R.id.layoutSelectedVideo).isShown());
        assertTrue(a.findViewById(R.id.btnUploadVideo).isEnabled());
    }
}
