/*
 * Runs the single screen of a karaoke selfie companion app, which links the phone to a server and
 * manages the lyric overlay, the camera and the user's recorded takes. The server address comes
 * from three sources: saved preferences, deep links handled in handleIntent, and network discovery
 * in triggerDiscovery. Every new address is saved and pushed into the KaraokeClient. KaraokeClient
 * feeds live track state back through the Listener callbacks, and that state is stored so an
 * upload can be tagged with the current track. HTTP calls to the server (bootstrap, take list,
 * visibility consent) run one at a time on a single background executor and post UI work back to
 * the main thread. Overlay settings are saved and, if the overlay is running, resent to
 * OverlayService by restarting it with new extras.
 */
package od.ua.karaoke.selfie;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements KaraokeClient.Listener so the client it creates in onCreate can report playback state
 * and connection loss straight to this screen.
 */
public class MainActivity extends AppCompatActivity implements KaraokeClient.Listener {

    private static final String TAG = "MainActivity";
    /**
     * SharedPreferences file that holds card position, lead offset, server URL and the per-install
     * client token across launches.
     */
    private static final String PREFS_NAME = "selfie_karaoke_prefs";
    private static final String PREF_CARD_Y = "card_y";
    private static final String PREF_LEAD_OFFSET = "lead_offset";
    private static final String PREF_SERVER_URL = "server_url";
    private static final String PREF_CLIENT_TOKEN = "client_token";

    /**
     * Main-thread handler used for delayed UI actions and for getting results from executor tasks
     * back onto the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so bootstrap, take-list and visibility requests run strictly in the order
     * they are submitted, never in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TextView tvLiveBadge;
    private TextView tvLeadOffset;
    private TextView tvTrackTitle;
    private TextView tvTrackArtist;
    private TextView tvNetworkInfo;
    private Button btnAutoConnect;
    private LinearLayout cardPermission;
    private TextView tvPermissionTitle;
    private TextView tvPermissionDesc;
    private Button btnGrantPermission;
    private Button btnStartCameraOverlay;
    private Button btnStopOverlay;
    private Button btnPickVideo;
    private LinearLayout layoutSelectedVideo;
    private TextView tvSelectedVideoInfo;
    private ProgressBar pbUpload;
    private TextView tvUploadStatus;
    private Button btnUploadVideo;
    private LinearLayout containerTakesList;
    private TextView tvEmptyTakes;
    private Button btnRefreshTakes;

    private Button btnY40;
    private Button btnY60;
    private Button btnY80;
    private Button btnY100;
    private Button btnOffset0;
    private Button btnOffset250;
    private Button btnOffset500;

    /**
     * Two launchers exist because launchVideoPicker prefers the system photo picker and falls back
     * to a generic content chooser when it is unavailable.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher;
    private ActivityResultLauncher<String> legacyPickerLauncher;

    private KaraokeClient client;
    /**
     * Built-in default, replaced by loadPreferences before the client is created and later by deep
     * links or discovery; always stored without a trailing slash once it comes from those paths.
     */
    private String serverUrl = "https://sing-server.example";
    /**
     * Vertical card position sent to OverlayService as card_y; the buttons only ever set 40, 60,
     * 80 or 100.
     */
    private int selectedCardY = 60;
    /**
     * Lead offset in seconds; updateSettingsButtons multiplies it by 1000 to show milliseconds, so
     * 0.25 is displayed as +250мс.
     */
    private double selectedLeadOffset = 0.25;
    /**
     * Per-install identifier sent with uploads, take listing and visibility changes, so the server
     * can return only this device's takes.
     */
    private String clientToken;

    /**
     * Set only by the picker callbacks; uploadSelectedVideo does nothing while it is null.
     */
    private Uri selectedVideoUri = null;
    /**
     * Track metadata captured from the latest onStateUpdated and attached to an upload; the
     * defaults are what gets sent if no state has arrived yet.
     */
    private String currentTrackTitle = "song";
    private double currentTrackPos = 0;
    private long currentTrackId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: preferences load before the client is built so it starts with the
        // saved URL and offset, views bind before setupButtons attaches listeners, and pickers
        // register during onCreate as the AndroidX result API requires.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadPreferences();
        bindViews();
        setupVideoPickers();
        setupButtons();

        client = new KaraokeClient(serverUrl, this);
        client.setLeadOffset(selectedLeadOffset);

        // Discovery and bootstrap start immediately; onResume also calls triggerDiscovery, so on
        // first launch discovery is requested twice.
        triggerDiscovery();
        fetchBootstrap();

        // Handled last so a deep-link server address overrides whatever loadPreferences and the
        // client were given.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps getIntent consistent with the link just handled when
        // the activity is reused.
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * Розбирає deep-link / інтент і заповнює інтерфейс або підключає до сервера автоматично.
     */
    private void handleIntent(Intent intent) {
        // Two jobs in turn: custom actions open the picker or jump to the takes list, then any
        // data URI is turned into a server URL and may auto-start the camera.
        if (intent == null) return;

        String action = intent.getAction();
        // These are plain custom action strings compared literally; the 300 ms delay lets the
        // activity finish coming to the foreground before a picker or scroll is started.
        if ("ACTION_PICK".equals(action)) {
            mainHandler.postDelayed(this::launchVideoPicker, 300);
        } else if ("ACTION_MY_VIDEOS".equals(action)) {
            mainHandler.postDelayed(() -> {
                // Прокручуємо до секції відео
                View section = findViewById(R.id.layoutMyVideosSection);
                if (section != null) {
                    // Assumes the section's grandparent is the ScrollView in activity_main; the
                    // scroll target is the section's top within that parent.
                    ScrollView sv = (ScrollView) section.getParent().getParent();
                    if (sv != null) {
                        sv.smoothScrollTo(0, section.getTop());
                    }
                }
                loadTakes(); // Оновлюємо список
            }, 300);
        }

        Uri data = intent.getData();
        if (data != null) {
            String urlStr = null;
            String scheme = data.getScheme();
            if ("karaoke-selfie".equalsIgnoreCase(scheme)) {
                String serverParam = data.getQueryParameter("server");
                if (serverParam == null || serverParam.isEmpty()) {
                    serverParam = data.getQueryParameter("lan");
                }
                if (serverParam != null && !serverParam.isEmpty()) {
                    urlStr = serverParam.startsWith("http://") || serverParam.startsWith("https://") ? serverParam : "http://" + serverParam;
                }
            } else if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                // For web links the lan parameter wins; without it the link's own scheme, host and
                // port become the server.
                String lanParam = data.getQueryParameter("lan");
                if (lanParam != null && !lanParam.isEmpty()) {
                    // Якщо є параметр lan, використовуємо його
                    if (!lanParam.startsWith("http://") && !lanParam.startsWith("https://")) {
                        urlStr = "http://" + lanParam;
                    } else {
                        urlStr = lanParam;
                    }
                } else {
                    // Якщо lan немає, використовуємо хост і порт самого посилання
                    String host = data.getHost();
                    int port = data.getPort();
                    String portStr = (port > 0 && port != 80 && port != 443) ? ":" + port : "";
                    urlStr = scheme + "://" + host + portStr;
                }
            }

            if (urlStr != null && !urlStr.isEmpty()) {
                urlStr = urlStr.replaceAll("/+$", "");
                serverUrl = urlStr;
                // Saving here means the linked server survives restarts; the client is retargeted
                // so its live polling moves to the new address.
                savePreferences();
                if (client != null) {
                    client.setServerBaseUrl(serverUrl);
                }
                if (tvNetworkInfo != null) {
                    String cleanIp = serverUrl.replace("http://", "").replace("https://", "");
                    // The label is chosen by NetworkDiscovery.isLocal: a local address shows as
                    // Wi-Fi, any other linked address as coming from a QR code.
                    String netName = NetworkDiscovery.isLocal(serverUrl) ? "Локальна мережа (Wi-Fi)" : "QR-код";
                    tvNetworkInfo.setText("🟢 " + netName + " (" + cleanIp + ")");
                    tvNetworkInfo.setTextColor(Color.parseColor("#3FB950"));
                }
                if (btnAutoConnect != null) {
                    btnAutoConnect.setVisibility(View.GONE);
                }
                Toast.makeText(this, "Підключено до пульта: " + serverUrl, Toast.LENGTH_SHORT).show();
                // Bootstrap is fetched again because the server just changed.
                fetchBootstrap();
            }

            // Автозапуск камери, якщо задано параметр autostart
            String autoStart = data.getQueryParameter("autostart");
            // Accepts autostart=1 or autostart=true. Without overlay permission the request is
            // dropped silently instead of opening settings, and the 350 ms delay runs after the
            // server switch above.
            if ("1".equals(autoStart) || "true".equalsIgnoreCase(autoStart)) {
                if (Settings.canDrawOverlays(this)) {
                    mainHandler.postDelayed(this::startOverlayAndLaunchCamera, 350);
                }
            }
        }
    }

    private void loadPreferences() {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Defaults match the field initialisers: card at 60 and a 0.25 s offset stored as a
        // string.
        selectedCardY = sp.getInt(PREF_CARD_Y, 60);
        String offsetStr = sp.getString(PREF_LEAD_OFFSET, "0.25");
        selectedLeadOffset = Double.parseDouble(offsetStr);
        // Порожню або застарілу адресу сервера замінюємо на типову
        serverUrl = sp.getString(PREF_SERVER_URL, "https://sing-server.example");
        // Empty URLs and any stored URL containing that specific legacy address are reset to the
        // default and written back, so the check does not repeat on the next launch.
        if (serverUrl == null || serverUrl.isEmpty() || serverUrl.contains("10.10.10.15")) {
            serverUrl = "https://sing-server.example";
            sp.edit().putString(PREF_SERVER_URL, serverUrl).apply();
        }

        // Генеруємо або завантажуємо унікальний токен учасника
        clientToken = sp.getString(PREF_CLIENT_TOKEN, null);
        if (clientToken == null || clientToken.isEmpty()) {
            // The token is created once and kept: "usr_" plus the first 12 hex characters of a
            // random UUID with dashes removed, 16 characters in total.
            clientToken = "usr_" + java.util.UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            sp.edit().putString(PREF_CLIENT_TOKEN, clientToken).apply();
        }
    }

    private void savePreferences() {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The client token is not written here because loadPreferences already saved it when it
        // was created.
        sp.edit()
          .putInt(PREF_CARD_Y, selectedCardY)
          .putString(PREF_LEAD_OFFSET, String.valueOf(selectedLeadOffset))
          .putString(PREF_SERVER_URL, serverUrl)
          .apply();
    }

    private void bindViews() {
        tvLiveBadge = findViewById(R.id.tvLiveBadge);
        tvLeadOffset = findViewById(R.id.tvLeadOffset);
        tvTrackTitle = findViewById(R.id.tvTrackTitle);
        tvTrackArtist = findViewById(R.id.tvTrackArtist);
        tvNetworkInfo = findViewById(R.id.tvNetworkInfo);
        btnAutoConnect = findViewById(R.id.btnAutoConnect);
        // The auto-connect button is null-checked because the code treats it as optional in the
        // layout; the other views are used without checks.
        if (btnAutoConnect != null) {
            btnAutoConnect.setOnClickListener(v -> triggerDiscovery());
        }

        cardPermission = findViewById(R.id.cardPermission);
        tvPermissionTitle = findViewById(R.id.tvPermissionTitle);
        tvPermissionDesc = findViewById(R.id.tvPermissionDesc);
        btnGrantPermission = findViewById(R.id.btnGrantPermission);
        btnStartCameraOverlay = findViewById(R.id.btnStartCameraOverlay);
        btnStopOverlay = findViewById(R.id.btnStopOverlay);

        btnPickVideo = findViewById(R.id.btnPickVideo);
        layoutSelectedVideo = findViewById(R.id.layoutSelectedVideo);
        tvSelectedVideoInfo = findViewById(R.id.tvSelectedVideoInfo);
        pbUpload = findViewById(R.id.pbUpload);
        tvUploadStatus = findViewById(R.id.tvUploadStatus);
        btnUploadVideo = findViewById(R.id.btnUploadVideo);

        containerTakesList = findViewById(R.id.containerTakesList);
        tvEmptyTakes = findViewById(R.id.tvEmptyTakes);
        btnRefreshTakes = findViewById(R.id.btnRefreshTakes);

        btnY40 = findViewById(R.id.btnY40);
        btnY60 = findViewById(R.id.btnY60);
        btnY80 = findViewById(R.id.btnY80);
        btnY100 = findViewById(R.id.btnY100);
        btnOffset0 = findViewById(R.id.btnOffset0);
        btnOffset250 = findViewById(R.id.btnOffset250);
        btnOffset500 = findViewById(R.id.btnOffset500);

        // Highlights the saved card and offset choices as soon as the buttons exist.
        updateSettingsButtons();
    }

    private void setupVideoPickers() {
        photoPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.PickVisualMedia(),
                uri -> {
                    // Both launchers return null when the user cancels; the earlier selection and
                    // its panel are then left unchanged.
                    if (uri != null) {
                        selectedVideoUri = uri;
                        displaySelectedVideo(uri);
                    }
                });

        legacyPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                uri -> {
                    if (uri != null) {
                        selectedVideoUri = uri;
                        displaySelectedVideo(uri);
                    }
                });
    }

    private void launchVideoPicker() {
        try {
            if (ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(this)) {
                photoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.VideoOnly.INSTANCE)
                        .build());
                // Returning here keeps the legacy chooser from opening a second picker on top.
                return;
            }
        } catch (Throwable ignored) {}

        try {
            legacyPickerLauncher.launch("video/*");
        } catch (Exception e) {
            Toast.makeText(this, "Не вдалося відкрити галерею", Toast.LENGTH_SHORT).show();
        }
    }

    private void displaySelectedVideo(Uri uri) {
        String displayName = "Відео";
        long size = -1;
        // Name and size come from the content provider's openable columns; if the query fails or
        // lacks a column, the label falls back to "Відео" with no size.
        try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIdx = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
                int sizeIdx = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE);
                if (nameIdx != -1) displayName = cursor.getString(nameIdx);
                if (sizeIdx != -1) size = cursor.getLong(sizeIdx);
            }
        } catch (Exception ignored) {}

        String sizeInfo = "";
        if (size > 0) {
            // Bytes to megabytes with one decimal; 5242880 bytes is shown as " (5.0 МБ)". A size
            // of 0 or unknown adds nothing.
            double mb = size / (1024.0 * 1024.0);
            sizeInfo = String.format(Locale.US, " (%.1f МБ)", mb);
        }

        tvSelectedVideoInfo.setText("🎬 " + displayName + sizeInfo);
        layoutSelectedVideo.setVisibility(View.VISIBLE);
        // Resets progress and status from any earlier upload and re-enables the upload button for
        // the new file.
        pbUpload.setProgress(0);
        tvUploadStatus.setTextColor(Color.parseColor("#8B949E"));
        tvUploadStatus.setText("Готово до відправки на пульт");
        btnUploadVideo.setEnabled(true);
    }

    private void setupButtons() {
        btnGrantPermission.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        });

        btnStartCameraOverlay.setOnClickListener(v -> startOverlayAndLaunchCamera());
        btnStopOverlay.setOnClickListener(v -> {
            // Stops the service with its stop action attached; the 250 ms delay gives it time to
            // stop before isRunning is read to refresh the buttons.
            Intent intent = new Intent(this, OverlayService.class).setAction("od.ua.karaoke.selfie.action.STOP_OVERLAY");
            stopService(intent);
            mainHandler.postDelayed(this::updateServiceUi, 250);
        });

        btnPickVideo.setOnClickListener(v -> launchVideoPicker());
        btnUploadVideo.setOnClickListener(v -> uploadSelectedVideo());
        btnRefreshTakes.setOnClickListener(v -> loadTakes());

        btnY40.setOnClickListener(v -> setCardY(40));
        btnY60.setOnClickListener(v -> setCardY(60));
        btnY80.setOnClickListener(v -> setCardY(80));
        btnY100.setOnClickListener(v -> setCardY(100));

        btnOffset0.setOnClickListener(v -> setLeadOffset(0.0));
        btnOffset250.setOnClickListener(v -> setLeadOffset(0.25));
        btnOffset500.setOnClickListener(v -> setLeadOffset(0.5));
    }

    /**
     * Saves the card position and, only if the overlay is already running, restarts it so the new
     * card_y takes effect; otherwise it is read at the next start.
     */
    private void setCardY(int y) {
        selectedCardY = y;
        savePreferences();
        updateSettingsButtons();
        if (OverlayService.isRunning()) {
            restartOverlayServiceOnly();
        }
    }

    /**
     * Same flow as setCardY, and the running client also gets the new offset immediately.
     */
    private void setLeadOffset(double offset) {
        selectedLeadOffset = offset;
        savePreferences();
        updateSettingsButtons();
        if (client != null) {
            client.setLeadOffset(offset);
        }
        if (OverlayService.isRunning()) {
            restartOverlayServiceOnly();
        }
    }

    private void updateSettingsButtons() {
        btnY40.setBackgroundColor(selectedCardY == 40 ? Color.parseColor("#1F4277") : Color.parseColor("#21262D"));
        btnY60.setBackgroundColor(selectedCardY == 60 ? Color.parseColor("#1F4277") : Color.parseColor("#21262D"));
        btnY80.setBackgroundColor(selectedCardY == 80 ? Color.parseColor("#1F4277") : Color.parseColor("#21262D"));
        btnY100.setBackgroundColor(selectedCardY == 100 ? Color.parseColor("#1F4277") : Color.parseColor("#21262D"));

        // Exact double comparison works because offsets only come from the literals 0.0, 0.25 and
        // 0.5 or from parsing their String.valueOf form, which yields the same values.
        btnOffset0.setBackgroundColor(selectedLeadOffset == 0.0 ? Color.parseColor("#1F4277") : Color.parseColor("#21262D"));
        btnOffset250.setBackgroundColor(selectedLeadOffset == 0.25 ? Color.parseColor("#1F4277") : Color.parseColor("#21262D"));
        btnOffset500.setBackgroundColor(selectedLeadOffset == 0.5 ? Color.parseColor("#1F4277") : Color.parseColor("#21262D"));

        // Seconds to whole milliseconds; a plus sign is added only for positive values, so 0.5
        // shows +500мс and 0.0 shows 0мс.
        int ms = (int) (selectedLeadOffset * 1000);
        String offsetStr = selectedLeadOffset > 0 ? "+" + ms + "мс" : ms + "мс";
        tvLeadOffset.setText(offsetStr);
    }

    private void startOverlayAndLaunchCamera() {
        // Without permission it shows a warning and opens the overlay settings screen through the
        // grant button's click handler.
        if (!Settings.canDrawOverlays(this)) {
            Toast.makeText(this, "Спочатку надайте дозвіл на показ поверх вікон", Toast.LENGTH_LONG).show();
            btnGrantPermission.performClick();
            return;
        }

        startOverlayService();
        updateServiceUi();

        // Tries the video camera app, then a video capture intent, then the still camera, using
        // the first one the package manager can resolve.
        Intent camera = new Intent(MediaStore.INTENT_ACTION_VIDEO_CAMERA);
        if (camera.resolveActivity(getPackageManager()) == null) {
            camera = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        }
        if (camera.resolveActivity(getPackageManager()) == null) {
            camera = new Intent(MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA);
        }
        final Intent targetCamera = camera;
        // The short delay lets the overlay service start before the camera comes to the front; a
        // failure to start the camera only shows a toast.
        mainHandler.postDelayed(() -> {
            try {
                startActivity(targetCamera);
            } catch (Exception e) {
                Toast.makeText(this, "Не вдалося запустити камеру: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }, 200);
    }

    private void startOverlayService() {
        Intent serviceIntent = new Intent(this, OverlayService.class);
        serviceIntent.setAction("od.ua.karaoke.selfie.action.START_OVERLAY");
        // Every start sends the current URL, offset and card position as extras, so sending the
        // start intent again is also how settings are pushed to a running overlay.
        serviceIntent.putExtra("server_url", serverUrl);
        serviceIntent.putExtra("lead_offset", selectedLeadOffset);
        serviceIntent.putExtra("card_y", selectedCardY);
        startForegroundService(serviceIntent);
    }

    /**
     * Restart is simply another start intent; it relies on the service reading the new extras when
     * it is already running.
     */
    private void restartOverlayServiceOnly() {
        startOverlayService();
    }

    /**
     * Відправка вибраного відеофайлу на пульт через Uploader
     */
    private void uploadSelectedVideo() {
        if (selectedVideoUri == null) return;

        // The button stays disabled during the upload and is re-enabled only in onError, which
        // prevents a second upload of the same file after a success.
        btnUploadVideo.setEnabled(false);
        tvUploadStatus.setTextColor(Color.parseColor("#58A6FF"));
        tvUploadStatus.setText("Передача відео на DJ-станцію...");
        pbUpload.setProgress(5);

        // The upload is tagged with the track title, position and id last reported by
        // onStateUpdated, plus the client token that links the take to this install.
        Uploader.uploadUri(this, selectedVideoUri, currentTrackTitle, currentTrackPos, currentTrackId,
                serverUrl, clientToken, new Uploader.Callback() {
            @Override
            public void onProgress(int percent, long sent, long total) {
                pbUpload.setProgress(percent);
                // Megabytes sent use integer division, so 3,000,000 bytes shows as 2 МБ.
                tvUploadStatus.setText("Передано " + percent + "% (" + (sent / 1048576) + " МБ)");
            }

            @Override
            public void onSuccess(String responseText) {
                pbUpload.setProgress(100);
                tvUploadStatus.setTextColor(Color.parseColor("#3FB950"));
                tvUploadStatus.setText("✓ Відео прийнято! Зіставляємо звук...");
                Toast.makeText(MainActivity.this, "✓ Відео завантажено!", Toast.LENGTH_LONG).show();
                // Refreshes the list so the new take shows up with its server-side status.
                loadTakes(); // Оновлюємо список записів
            }

            @Override
            public void onError(String error) {
                btnUploadVideo.setEnabled(true);
                tvUploadStatus.setTextColor(Color.parseColor("#FF5252"));
                tvUploadStatus.setText("Помилка: " + error);
            }
        });
    }

    private void fetchBootstrap() {
        // Uses the background executor; the response is parsed only to log evening_date, and a
        // non-200 reply or a network error only writes a log line.
        executor.execute(() -> {
            try {
                URL url = new URL(serverUrl.replaceAll("/+$", "") + "/api/sing/bootstrap");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(4000);
                conn.setReadTimeout(5000);
                if (conn.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    JSONObject json = new JSONObject(sb.toString());
                    String date = json.optString("evening_date");
                    Log.i(TAG, "Bootstrap fetched for date: " + date);
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "Could not fetch bootstrap", e);
            }
        });
    }

    private void loadTakes() {
        executor.execute(() -> {
            try {
                // The token goes into the query string so the server returns only this install's
                // takes; a non-200 reply leaves the current list on screen.
                URL url = new URL(serverUrl.replaceAll("/+$", "") + "/api/sing/takes?client_token=" + clientToken);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(8000);
                if (conn.getResponseCode() == 200) {
                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) sb.append(line);
                    JSONObject json = new JSONObject(sb.toString());
                    JSONArray takes = json.optJSONArray("takes");
                    // Rendering is posted to the main thread because it creates views; a missing
                    // "takes" array arrives as null and renderTakes shows the empty state.
                    mainHandler.post(() -> renderTakes(takes));
                }
                conn.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "Failed to load takes", e);
            }
        });
    }

    private void renderTakes(JSONArray takes) {
        if (containerTakesList == null) return;
        // The list is rebuilt from scratch on every load, so repeated refreshes never stack
        // duplicate cards.
        containerTakesList.removeAllViews();
        if (takes == null || takes.length() == 0) {
            tvEmptyTakes.setVisibility(View.VISIBLE);
            return;
        }

        tvEmptyTakes.setVisibility(View.GONE);
        // Multiplies sizes in dp to get pixels, truncated by the int casts; with density 2.75, 14
        // dp becomes 38 px.
        float density = getResources().getDisplayMetrics().density;

        for (int i = 0; i < takes.length(); i++) {
            JSONObject t = takes.optJSONObject(i);
            // Entries that are not JSON objects are skipped without stopping the rest of the list.
            if (t == null) continue;

            String takeId = t.optString("take_id");
            String title = t.optString("title", "Караоке");
            String status = t.optString("status", "uploaded");
            String statusText = t.optString("status_text", "Файл отримано");
            boolean hasMaster = t.optBoolean("has_master", false);
            boolean timelineVisible = t.optBoolean("timeline_visible", false);
            // Server paths are joined onto the slash-free base URL; masterUrl is built only when
            // has_master is true and stays null otherwise.
            String originalUrl = serverUrl.replaceAll("/+$", "") + t.optString("original_url");
            String masterUrl = hasMaster ? (serverUrl.replaceAll("/+$", "") + t.optString("master_url")) : null;

            // Контейнер картки запису
            LinearLayout card = new LinearLayout(this);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding((int)(14 * density), (int)(12 * density), (int)(14 * density), (int)(12 * density));

            GradientDrawable bg = new GradientDrawable();
            bg.setColor(Color.parseColor("#161B22"));
            bg.setCornerRadius(14 * density);
            bg.setStroke((int)(1 * density), Color.parseColor("#30363D"));
            card.setBackground(bg);

            LinearLayout.LayoutParams cardLp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            cardLp.setMargins(0, 0, 0, (int)(10 * density));
            card.setLayoutParams(cardLp);

            // Рядок 1: Заголовок + Бейдж статусу
            LinearLayout r1 = new LinearLayout(this);
            r1.setOrientation(LinearLayout.HORIZONTAL);
            r1.setGravity(Gravity.CENTER_VERTICAL);

            TextView tvTitle = new TextView(this);
            tvTitle.setText("🎬 " + title);
            tvTitle.setTextColor(Color.WHITE);
            tvTitle.setTextSize(14f);
            tvTitle.setTypeface(null, Typeface.BOLD);
            r1.addView(tvTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));

            TextView tvBadge = new TextView(this);
            tvBadge.setText(statusText);
            tvBadge.setTextSize(11f);
            tvBadge.setTypeface(null, Typeface.BOLD);
            tvBadge.setPadding((int)(8 * density), (int)(3 * density), (int)(8 * density), (int)(3 * density));

            GradientDrawable badgeBg = new GradientDrawable();
            badgeBg.setCornerRadius(12 * density);
            // Badge colours: green for ready, blue for aligning, and grey for any other or missing
            // status, which defaults to uploaded.
            if ("ready".equals(status)) {
                badgeBg.setColor(Color.parseColor("#238636"));
                tvBadge.setTextColor(Color.WHITE);
            } else if ("aligning".equals(status)) {
                badgeBg.setColor(Color.parseColor("#1F4277"));
                tvBadge.setTextColor(Color.parseColor("#58A6FF"));
            } else {
                badgeBg.setColor(Color.parseColor("#21262D"));
                tvBadge.setTextColor(Color.parseColor("#8B949E"));
            }
            tvBadge.setBackground(badgeBg);
            r1.addView(tvBadge);
            card.addView(r1);

            // Рядок 2: Кнопки відтворення та поширення
            LinearLayout r2 = new LinearLayout(this);
            r2.setOrientation(LinearLayout.HORIZONTAL);
            r2.setPadding(0, (int)(10 * density), 0, (int)(6 * density));

            // Кнопка перегляду
            Button btnPlay = new Button(this);
            btnPlay.setText(hasMaster ? "▶ З пультом" : "▶ Оригінал");
            btnPlay.setTextColor(Color.WHITE);
            btnPlay.setTextSize(12f);
            btnPlay.setBackgroundColor(Color.parseColor("#1F4277"));
            btnPlay.setOnClickListener(v -> {
                // Відкриваємо мастер, якщо він готовий, інакше оригінал
                String playUrl = (hasMaster && masterUrl != null) ? masterUrl : originalUrl;
                Intent play = new Intent(Intent.ACTION_VIEW, Uri.parse(playUrl));
                play.setDataAndType(Uri.parse(playUrl), "video/*");
                try { startActivity(play); } catch (Exception e) {
                    Toast.makeText(this, "Немає відеоплеєра", Toast.LENGTH_SHORT).show();
                }
            });
            r2.addView(btnPlay, new LinearLayout.LayoutParams(0, (int)(40 * density), 1.0f));

            // Кнопка Поділитися (Share)
            Button btnShare = new Button(this);
            btnShare.setText("📤 Поділитися");
            btnShare.setTextColor(Color.WHITE);
            btnShare.setTextSize(12f);
            btnShare.setBackgroundColor(Color.parseColor("#21262D"));
            LinearLayout.LayoutParams shareLp = new LinearLayout.LayoutParams(0, (int)(40 * density), 1.0f);
            shareLp.setMarginStart((int)(8 * density));
            btnShare.setLayoutParams(shareLp);
            btnShare.setOnClickListener(v -> {
                // Shares the same URL choice as the play button, as plain text through the system
                // chooser.
                String shareUrl = (hasMaster && masterUrl != null) ? masterUrl : originalUrl;
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, "Karaoke Selfie · " + title);
                share.putExtra(Intent.EXTRA_TEXT, "Моє караоке-відео: " + shareUrl);
                startActivity(Intent.createChooser(share, "Поділитися кліпом"));
            });
            r2.addView(btnShare);
            card.addView(r2);

            // Рядок 3: згода на публічну видимість запису на таймлайні
            CheckBox cbTimeline = new CheckBox(this);
            cbTimeline.setText("Додати на таймлайн вечора (видно відвідувачам сайту)");
            cbTimeline.setTextColor(Color.parseColor("#C9D1D9"));
            cbTimeline.setTextSize(11f);
            // The checkbox is set before its listener is attached, so showing the server's current
            // value does not send a visibility request.
            cbTimeline.setChecked(timelineVisible);
            // Each toggle sends the new state to the server immediately; takeId is captured per
            // card.
            cbTimeline.setOnCheckedChangeListener((btn, isChecked) -> updateTimelineConsent(takeId, isChecked));
            card.addView(cbTimeline);

            containerTakesList.addView(card);
        }
    }

    private void updateTimelineConsent(String takeId, boolean timelineVisible) {
        executor.execute(() -> {
            try {
                // Posts JSON with take_id, client_token and timeline_visible; the token lets the
                // server check that the take belongs to this install.
                URL url = new URL(serverUrl.replaceAll("/+$", "") + "/api/sing/take/visibility");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                JSONObject body = new JSONObject();
                body.put("take_id", takeId);
                body.put("client_token", clientToken);
                body.put("timeline_visible", timelineVisible);
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes("UTF-8"));
                }
                // The response code is read on the worker thread, and only the toast or failure
                // handling is posted back to the UI.
                int code = conn.getResponseCode();
                mainHandler.post(() -> {
                    if (code == 200) {
                        Toast.makeText(this, timelineVisible ? "✓ Додано на таймлайн вечора" : "Прибрано з таймлайну", Toast.LENGTH_SHORT).show();
                    } else {
                        // Any non-200 reply is handled like a network error.
                        timelineConsentFailed();
                    }
                });
                conn.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "Failed to update visibility", e);
                mainHandler.post(this::timelineConsentFailed);
            }
        });
    }

    private void timelineConsentFailed() {
        Toast.makeText(this, "Не вдалося змінити таймлайн, спробуйте ще раз", Toast.LENGTH_SHORT).show();
        // Reloading restores the checkbox from the server, which undoes the unconfirmed local
        // toggle without triggering another request.
        loadTakes(); // Прапорець знову показує стан із пульта
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rechecked on every resume because the user may have just come back from the overlay
        // settings screen or stopped the service elsewhere.
        checkOverlayPermission();
        updateServiceUi();
        loadTakes();
        if (client != null) {
            // The client runs only while the activity is in the foreground; onPause stops it
            // again.
            client.start();
        }
        triggerDiscovery();
    }

    private void triggerDiscovery() {
        if (tvNetworkInfo != null) {
            // The searching label starting with 🔍 also tells onStateUpdated that it may overwrite
            // this text once state arrives.
            tvNetworkInfo.setText("🔍 Пошук пульта в мережі Wi-Fi...");
            tvNetworkInfo.setTextColor(Color.parseColor("#58A6FF"));
        }
        if (btnAutoConnect != null) {
            btnAutoConnect.setVisibility(View.GONE);
        }
        // Passes the current URL as a starting candidate; a found server is normalised, saved and
        // given to the client just like a deep link.
        NetworkDiscovery.discoverBestServer(this, serverUrl, new NetworkDiscovery.DiscoveryCallback() {
            @Override
            public void onServerFound(String discoveredUrl, String networkType) {
                serverUrl = discoveredUrl.replaceAll("/+$", "");
                savePreferences();
                if (client != null) {
                    client.setServerBaseUrl(serverUrl);
                }
                if (tvNetworkInfo != null) {
                    String cleanIp = serverUrl.replace("http://", "").replace("https://", "");
                    tvNetworkInfo.setText("🟢 " + networkType + " (" + cleanIp + ")");
                    tvNetworkInfo.setTextColor(Color.parseColor("#3FB950"));
                }
                if (btnAutoConnect != null) {
                    btnAutoConnect.setVisibility(View.GONE);
                }
                // Bootstrap is refetched from the newly found server.
                fetchBootstrap();
            }

            @Override
            public void onDiscoveryFailed() {
                if (tvNetworkInfo != null) {
                    tvNetworkInfo.setText("⚠️ Пульт не знайдено. Підключіться до Wi-Fi");
                    tvNetworkInfo.setTextColor(Color.parseColor("#FF5252"));
                }
                if (btnAutoConnect != null) {
                    // The manual retry button shows only after failure; it calls triggerDiscovery
                    // again.
                    btnAutoConnect.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (client != null) {
            // Stops the client's live updates while the screen is not visible.
            client.stop();
        }
    }

    private void checkOverlayPermission() {
        boolean hasPermission = Settings.canDrawOverlays(this);
        if (hasPermission) {
            tvPermissionTitle.setText("✓ Дозвіл на показ поверх вікон надано");
            tvPermissionTitle.setTextColor(Color.parseColor("#3FB950"));
            tvPermissionDesc.setText("Суфлер готовий до відображення над штатною камерою.");
            btnGrantPermission.setVisibility(View.GONE);
        } else {
            tvPermissionTitle.setText("Потрібен дозвіл на показ поверх вікон");
            tvPermissionTitle.setTextColor(Color.parseColor("#FFD740"));
            tvPermissionDesc.setText("Щоб суфлер міг відображати слова пісні поверх вашої камери, увімкніть дозвіл у налаштуваннях.");
            btnGrantPermission.setVisibility(View.VISIBLE);
        }
    }

    private void updateServiceUi() {
        // Both button label and stop button visibility follow OverlayService.isRunning, so this
        // must be called again after any start or stop.
        boolean running = OverlayService.isRunning();
        if (running) {
            btnStartCameraOverlay.setText("📷 Повернутися до камери (суфлер активний)");
            btnStopOverlay.setVisibility(View.VISIBLE);
        } else {
            btnStartCameraOverlay.setText("📷 Запустити суфлер та камеру");
            btnStopOverlay.setVisibility(View.GONE);
        }
    }

    // ── Реалізація KaraokeClient.Listener ─────────────────────────────────

    @Override
    public void onStateUpdated(KaraokeClient.State state, KaraokeClient.Lyrics lyrics) {
        // All view updates are posted to the main thread, whatever thread the client calls from; a
        // null state is ignored and keeps the last display.
        mainHandler.post(() -> {
            if (state == null) return;

            // Stored for the next upload, so a clip is tagged with the track playing when upload
            // is pressed, not when recording started.
            currentTrackTitle = state.title;
            currentTrackPos = state.pos;
            currentTrackId = state.trackId;

            String badgeText = state.playing ? "● В ЕФІРІ" : "⏸ ПАУЗА";
            tvLiveBadge.setText(badgeText);
            tvLiveBadge.setTextColor(state.playing ? Color.parseColor("#3FB950") : Color.parseColor("#FFD700"));

            String title = state.title != null && !state.title.isEmpty() ? state.title : "—";
            String artist = state.artist != null && !state.artist.isEmpty() ? state.artist : "DJ Station";
            tvTrackTitle.setText(title);
            tvTrackArtist.setText(artist);

            if (tvNetworkInfo != null) {
                String currentText = tvNetworkInfo.getText() != null ? tvNetworkInfo.getText().toString() : "";
                // Replaces the network label only while it shows a warning, a search in progress
                // or nothing, so a label set by discovery or a deep link stays; a working
                // connection is shown as Wi-Fi when local and as cloud otherwise.
                if (currentText.startsWith("⚠️") || currentText.startsWith("🔍") || currentText.isEmpty()) {
                    String cleanIp = serverUrl.replace("http://", "").replace("https://", "");
                    String netName = NetworkDiscovery.isLocal(serverUrl) ? "Локальна мережа (Wi-Fi)" : "Хмара";
                    tvNetworkInfo.setText("🟢 " + netName + " (" + cleanIp + ")");
                    tvNetworkInfo.setTextColor(Color.parseColor("#3FB950"));
                    if (btnAutoConnect != null) {
                        btnAutoConnect.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    public void onConnectionError(String message) {
        mainHandler.post(() -> {
            // Marks the connection as lost and starts a new discovery right away, so the app can
            // find the server at another address without user action.
            tvLiveBadge.setText("⚠️ З'ЄДНАННЯ...");
            tvLiveBadge.setTextColor(Color.parseColor("#FF5252"));
            if (tvNetworkInfo != null) {
                tvNetworkInfo.setText("⚠️ Втрачено зв'язок. Пошук пульта...");
                tvNetworkInfo.setTextColor(Color.parseColor("#FFD740"));
            }
            if (btnAutoConnect != null) {
                btnAutoConnect.setVisibility(View.VISIBLE);
            }
            triggerDiscovery();
        });
    }
}
