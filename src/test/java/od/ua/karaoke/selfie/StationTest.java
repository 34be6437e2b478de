/*
 * Runs MainActivity against a KaraokeStation on a free local port serving the bundled song. While
 * network work runs on real threads, TestStation.await steps main-thread tasks one by one until
 * the screen shows each expected text. The tests cover the live badge through playing, paused and
 * lost states, how the station address is found (saved address, UDP beacon or none), and the
 * connect and join deep links, including overlay autostart. tearDown closes the activity and
 * station and waits for discovery to end, because only one discovery runs at a time.
 */
package od.ua.karaoke.selfie;

import static od.ua.karaoke.selfie.MainActivityTest.prefs;
import static od.ua.karaoke.selfie.MainActivityTest.text;
import static od.ua.karaoke.selfie.TestStation.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.time.LocalDate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import station.KaraokeStation;

/** The jobs that talk to the station: live state, discovery and deep links. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
    private KaraokeStation station;
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() throws Exception {
        TestStation.finish(controller, station);
    }

    private MainActivity open(String link) {
        // A null link opens the screen without a deep link, so it relies on saved settings and
        // discovery.
        Intent intent = link == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private String host() {
        return "127.0.0.1:" + station.getPort();
    }

    @Test
    public void liveStateShowsSongAndPauseAndFeedsTheOverlay() throws Exception {
        station = TestStation.start(null, true);
        MainActivity a = open("karaoke-selfie://connect?server=" + station.url());
        // The server parameter is already saved as the station address when setup returns, before
        // anything is awaited.
        assertEquals(station.url(), prefs().getString("server_url", null));
        await(() -> text(a, R.id.tvLiveBadge).equals("● В ЕФІРІ"));
        // Waits for the bootstrap log line that carries today's date in ISO form.
        await(() -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(l -> l.msg.equals("Bootstrap fetched for date: " + LocalDate.now())));
        assertEquals("Вогники над морем", text(a, R.id.tvTrackTitle));
        assertEquals("Гурт Причал", text(a, R.id.tvTrackArtist));
        // Pausing the station changes the badge on a later poll.
        station.setPlaying(false);
        await(() -> text(a, R.id.tvLiveBadge).equals("⏸ ПАУЗА"));

        // A separate overlay service with its own client polls the same station; its card leaves
        // the waiting text once lyrics arrive.
        Intent start = new Intent().putExtra("server_url", station.url()).putExtra("card_y", 60);
        ServiceController<OverlayService> sc = Robolectric.buildService(OverlayService.class, start).create().startCommand(0, 1);
        LyricsView card = MainActivityTest.overlayCards(sc.get()).get(0);
        await(() -> !LyricsViewTest.drawn(card).get(0).startsWith("Очікування"));
        sc.destroy();
    }

    @Test
    public void lostStationShowsWarning() throws Exception {
        station = TestStation.start(null, true);
        MainActivity a = open("karaoke-selfie://connect?server=" + station.url());
        await(() -> text(a, R.id.tvLiveBadge).equals("● В ЕФІРІ"));
        // With the station stopped, polls fail and the badge switches to the reconnecting warning.
        station.stop();
        await(() -> text(a, R.id.tvLiveBadge).equals("⚠️ З'ЄДНАННЯ..."));
    }

    @Test
    public void savedLocalAddressIsProbedFirst() throws Exception {
        station = TestStation.start(null, true);
        // commit writes synchronously, so the address is stored before the activity starts reading
        // it.
        prefs().edit().putString("server_url", station.url()).commit();
        MainActivity a = open(null);
        // A saved address that answers is reported as Wi-Fi.
        await(() -> text(a, R.id.tvNetworkInfo).equals("🟢 Локальна мережа (Wi-Fi) (" + host() + ")"));
    }

    @Test
    public void beaconFindsTheStationWhenTheSavedAddressIsNotLocal() throws Exception {
        station = TestStation.start(null, true);
        // With no saved address the station is found by its UDP beacon, and its URL is then saved.
        MainActivity a = open(null);
        await(() -> text(a, R.id.tvNetworkInfo).equals("🟢 Локальна мережа (UDP Beacon) (" + host() + ")"));
        assertEquals(station.url(), prefs().getString("server_url", null));
    }

    @Test
    public void noStationWarnsAndAutoConnectSearchesAgain() throws Exception {
        // With no station running, discovery ends with the warning and shows the auto-connect
        // button.
        MainActivity a = open(null);
        View autoConnect = a.findViewById(R.id.btnAutoConnect);
        await(() -> text(a, R.id.tvNetworkInfo).equals("⚠️ Пульт не знайдено. Підключіться до Wi-Fi")
                && autoConnect.getVisibility() == View.VISIBLE);
        // Waits for the first failed search to end before the station starts, so the search the
        // click starts is not skipped.
        TestStation.finish(null, null);
        station = TestStation.start(null, true);
        autoConnect.performClick();
        // The click sets the searching text and hides the button at once, before any network
        // answer.
        assertEquals("🔍 Пошук пульта в мережі Wi-Fi...", text(a, R.id.tvNetworkInfo));
        assertEquals(View.GONE, autoConnect.getVisibility());
        await(() -> text(a, R.id.tvNetworkInfo).equals("🟢 Локальна мережа (UDP Beacon) (" + host() + ")"));
    }

    @Test
    public void deepLinksSetTheStationAndAutostartThePrompter() throws Exception {
        station = TestStation.start(null, true);
        // An empty server parameter is ignored: nothing is saved and no toast shows.
        MainActivity a = open("karaoke-selfie://connect?server=");
        assertNull(prefs().getString("server_url", null));
        assertNull(ShadowToast.getLatestToast());

        // A browsable http join link has to resolve to MainActivity through the manifest. Its lan
        // value, a bare host and port, ends up saved as the full station URL.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("http://karaoke.example/join?lan=" + host()))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(),
                a.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // newIntent delivers the link to the running activity, and the saved address, network line
        // and toast are all updated before it returns.
        controller.newIntent(link);
        assertEquals(station.url(), prefs().getString("server_url", null));
        assertEquals("🟢 Локальна мережа (Wi-Fi) (" + host() + ")", text(a, R.id.tvNetworkInfo));
        assertEquals("Підключено до пульта: " + station.url(), ShadowToast.getTextOfLatestToast());

        // The custom scheme accepts lan as well.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("karaoke-selfie://connect?lan=" + host())));
        assertEquals(station.url(), prefs().getString("server_url", null));

        ShadowSettings.setCanDrawOverlays(true);
        // Here lan holds a full URL, and autostart=1 starts the overlay service after a delay that
        // 350 ms of looper time covers.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("karaoke-selfie://connect?lan=" + station.url() + "&autostart=1")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        Intent svc = shadowOf(a).getNextStartedService();
        assertEquals(OverlayService.class.getName(), svc.getComponent().getClassName());
        assertEquals(station.url(), svc.getStringExtra("server_url"));
    }
}
