/*
 * Runs as a foreground service that lays one LyricsView card across the top of the screen, above
 * other apps, and feeds it lyrics from a KaraokeClient that the service owns. Every start command
 * first puts the service in the foreground with a notification whose actions reopen MainActivity.
 * The first start then builds the card and the client, and later starts move that same card and
 * retune that same client. The client reports through the Listener callbacks, which pass lyrics to
 * the card. onDestroy stops the client and removes the card, and the static running flag lets
 * other code ask whether the overlay is up.
 */
package od.ua.karaoke.selfie;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.Icon;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.WindowManager;

/**
 * OverlayService floats one LyricsView card over other apps (the phone's camera) while it runs
 * in the foreground. It is fed by its own KaraokeClient.
 */
public class OverlayService extends Service implements KaraokeClient.Listener {
    private static final String TAG = "OverlayService";
    private static final String CHANNEL_ID = "karaoke_overlay";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Tall enough for the previous, current and next line and the countdown badge above them.
     */
    private static final int CARD_HEIGHT_DP = 140;

    /**
     * Static and volatile, so isRunning can be read from any thread without a service instance. It
     * is set only after the card and client exist, and cleared first in onDestroy.
     */
    private static volatile boolean running = false;

    private WindowManager windowManager;
    private WindowManager.LayoutParams cardParams;
    private LyricsView lyricsView;
    /**
     * Created together with the card on the first start, and stopped and cleared in onDestroy.
     */
    private KaraokeClient client;

    public static boolean isRunning() {
        return running;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent may be null, so each extra has a fallback: no server URL, a lead offset of
        // 0.25 s and a card 60 dp from the top.
        String serverUrl = intent != null ? intent.getStringExtra("server_url") : null;
        double leadOffset = intent != null ? intent.getDoubleExtra("lead_offset", 0.25) : 0.25;
        int cardY = intent != null ? intent.getIntExtra("card_y", 60) : 60;
        // Converts dp to pixels: at density 2.0, a card_y of 60 puts the card 120 px down and
        // makes it 280 px tall.
        float density = getResources().getDisplayMetrics().density;

        // Called on every start, restarts included, before any window work.
        startForeground(NOTIFICATION_ID, buildNotification());

        // lyricsView doubles as the first-start marker: while it is non-null a start never adds a
        // second window or a second client.
        if (lyricsView == null) {
            windowManager = getSystemService(WindowManager.class);
            // Full width and a fixed height. NOT_FOCUSABLE and NOT_TOUCHABLE let keys and touches
            // pass to the app underneath, and TRANSLUCENT allows see-through pixels.
            cardParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    (int) (CARD_HEIGHT_DP * density),
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            // With TOP gravity, y is an offset down from the top edge.
            cardParams.gravity = Gravity.TOP;
            cardParams.y = (int) (cardY * density);
            lyricsView = new LyricsView(this);
            windowManager.addView(lyricsView, cardParams);

            client = new KaraokeClient(serverUrl, this);
            client.setLeadOffset(leadOffset);
            // The card gets the client before polling starts, and the running flag turns true only
            // after both exist.
            lyricsView.setClient(client);
            client.start();
            running = true;
        } else {
            // A restart with new settings moves the one card and retunes the one client.
            cardParams.y = (int) (cardY * density);
            windowManager.updateViewLayout(lyricsView, cardParams);
            client.setServerBaseUrl(serverUrl);
            client.setLeadOffset(leadOffset);
        }
        // The system does not recreate this service after killing it; it comes back only through a
        // new start.
        return START_NOT_STICKY;
    }

    private Notification buildNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Runs on every start; re-creating a channel with an existing id does not add a second
        // channel.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Караоке-суфлер", NotificationManager.IMPORTANCE_LOW));

        Icon icon = Icon.createWithResource(this, R.mipmap.ic_launcher);
        return new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Караоке-суфлер активний")
                .setContentText("Слова пісні показуються поверх камери")
                .setOngoing(true)
                .setContentIntent(openMain(0, null))
                .addAction(new Notification.Action.Builder(icon, "Відправити відео", openMain(1, "ACTION_PICK")).build())
                .addAction(new Notification.Action.Builder(icon, "Мої відео", openMain(2, "ACTION_MY_VIDEOS")).build())
                .build();
    }

    /**
     * Request codes 0, 1 and 2 keep the three PendingIntents separate, and the content intent's
     * action is null. SINGLE_TOP hands the intent to a MainActivity that is already on top instead
     * of stacking a new one.
     */
    private PendingIntent openMain(int requestCode, String action) {
        Intent intent = new Intent(this, MainActivity.class).setAction(action)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(this, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Only the lyrics are passed on, and the state argument is unused here. The null check covers
     * a callback that arrives after onDestroy cleared the card.
     */
    @Override
    public void onStateUpdated(KaraokeClient.State state, KaraokeClient.Lyrics lyrics) {
        if (lyricsView != null) {
            lyricsView.setLyrics(lyrics);
        }
    }

    /**
     * Poll errors are only logged, and the card is left as it is.
     */
    @Override
    public void onConnectionError(String error) {
        Log.w(TAG, "Overlay poll error: " + error);
    }

    @Override
    public void onDestroy() {
        // The flag drops before teardown, so isRunning reports false as soon as shutdown begins.
        // The client is stopped before its card is removed.
        running = false;
        if (client != null) {
            client.stop();
            client = null;
        }
        if (lyricsView != null) {
            windowManager.removeView(lyricsView);
            lyricsView = null;
        }
        super.onDestroy();
    }
}
