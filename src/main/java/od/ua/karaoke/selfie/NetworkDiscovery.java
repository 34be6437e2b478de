/*
 * Finds a reachable karaoke station server by trying candidates in a fixed order on a background
 * thread, and reports the first one whose /api/sing/state answers HTTP 200. discoverBestServer
 * runs the sequence: the saved local address, a LAN URL from the cloud bootstrap endpoint, a UDP
 * beacon on port 8898, guessed hosts on the phone's Wi-Fi subnet, then the cloud itself. Every
 * candidate passes through probeServer. Outcomes are posted to the main looper through
 * mainHandler. A static AtomicBoolean allows only one discovery at a time across the process.
 */
package od.ua.karaoke.selfie;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class NetworkDiscovery {
    private static final String TAG = "NetworkDiscovery";
    public static final String CLOUD_URL = "https://station-cloud.example";
    
    /**
     * Both methods run on the main thread, and an accepted discovery run calls exactly one of them
     * once.
     */
    public interface DiscoveryCallback {
        void onServerFound(String url, String connectionTypeDescription);
        void onDiscoveryFailed();
    }

    /**
     * A cached pool creates threads as needed, and each discovery keeps one thread for its whole
     * chain of blocking network calls.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from an accepted call until the worker's finally block resets it.
     */
    private static final AtomicBoolean isDiscovering = new AtomicBoolean(false);

    public static void discoverBestServer(Context context, String currentServer, DiscoveryCallback callback) {
        // A call made while a run is active returns at once and never invokes its own callback, so
        // callers must not wait on it.
        if (!isDiscovering.compareAndSet(false, true)) {
            Log.d(TAG, "Discovery already in progress, skipping duplicate request");
            return;
        }

        executor.execute(() -> {
            try {
                // 1. If we already have a local address saved, probe it first
                if (currentServer != null && !currentServer.isEmpty() && isLocal(currentServer) && !currentServer.contains("10.10.10.15")) {
                    if (probeServer(currentServer)) {
                        postResult(callback, currentServer, "Локальна мережа (Wi-Fi)");
                        return;
                    }
                }

                // 2. Query Cloud Bootstrap to discover local LAN server endpoint
                String lanApiUrl = queryCloudForLanUrl();
                // Null means the bootstrap failed, was not 200, or lacked lan_api_url; a returned
                // URL is still probed, so a stale LAN address is skipped.
                if (lanApiUrl != null && probeServer(lanApiUrl)) {
                    postResult(callback, lanApiUrl, "Локальна мережа (Wi-Fi)");
                    return;
                }

                // 3. If Cloud Bootstrap failed, listen on UDP Port 8898 (Karaoke UDP Beacon) for 1.5s
                String udpUrl = listenUdpBeacon(context, 1500);
                // The listener blocks for up to 1500 ms and reads only one datagram, and the
                // beacon's URL must also pass the probe.
                if (udpUrl != null && probeServer(udpUrl)) {
                    postResult(callback, udpUrl, "Локальна мережа (UDP Beacon)");
                    return;
                }

                // 4. Fast fallback to probing common default local IP endpoints (169, 108, 100, 1)
                String localIp = getWifiIpAddress(context);
                if (localIp != null && !localIp.isEmpty()) {
                    String networkPrefix = localIp.substring(0, localIp.lastIndexOf('.') + 1);
                    String[] commonServers = {
                        "http://" + networkPrefix + "169:8899",
                        "http://" + networkPrefix + "108:8899",
                        "http://" + networkPrefix + "100:8899",
                        "http://" + networkPrefix + "1:8899"
                    };

                    for (String server : commonServers) {
                        if (probeServer(server)) {
                            postResult(callback, server, "Локальна мережа (Wi-Fi)");
                            return;
                        }
                    }
                }

                // 5. If local discovery fails, fall back to Cloud Server
                if (probeServer(CLOUD_URL)) {
                    // The cloud is reported only if it answers the same probe; otherwise the
                    // failure callback is posted.
                    postResult(callback, CLOUD_URL, "Хмара (station-cloud.example)");
                    return;
                }

                // 6. All failed
                mainHandler.post(() -> {
                    if (callback != null) {
                        callback.onDiscoveryFailed();
                    }
                });
            } finally {
                // Resetting in finally frees the flag even if a step throws at runtime; it happens
                // once results are posted, not after the callback has run.
                isDiscovering.set(false);
            }
        });
    }

    public static boolean isLocal(String url) {
        if (url == null) return false;
        return url.replaceFirst("^https?://", "").matches("(192\\.168\\.|10\\.|172\\.(1[6-9]|2\\d|3[01])\\.|127\\.0\\.0\\.1)[\\s\\S]*");
    }

    public static boolean probeServer(String baseUrl) {
        if (baseUrl == null || baseUrl.isEmpty()) return false;
        try {
            // Clean trailing slash from baseUrl if present
            String cleanUrl = baseUrl.replaceAll("/+$", "");
            URL url = new URL(cleanUrl + "/api/sing/state");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1200);
            conn.setReadTimeout(1200);
            conn.setRequestMethod("GET");
            // A timeout, a malformed URL, an I/O error or any status other than 200 all yield
            // false.
            int code = conn.getResponseCode();
            conn.disconnect();
            return code == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private static String getWifiIpAddress(Context context) {
        if (context == null) return null;
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifiManager == null || wifiManager.getConnectionInfo() == null) {
                return null;
            }
            int ipInt = wifiManager.getConnectionInfo().getIpAddress();
            // Zero means Wi-Fi has no address assigned, so no subnet guesses are made.
            if (ipInt == 0) return null;
            // The int holds the first octet in its low byte, so 0x2501A8C0 becomes 192.168.1.37.
            return (ipInt & 0xFF) + "." + ((ipInt >> 8) & 0xFF) + "." + ((ipInt >> 16) & 0xFF) + "." + ((ipInt >> 24) & 0xFF);
        } catch (Exception e) {
            return null;
        }
    }

    private static String listenUdpBeacon(Context context, int timeoutMs) {
        WifiManager.MulticastLock lock = null;
        DatagramSocket socket = null;
        try {
            // Acquire Multicast Lock to allow receiving UDP broadcast packets on Android
            if (context != null) {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifi != null) {
                    // Non-reference-counted, so the single release in finally frees the lock
                    // however often it was acquired.
                    lock = wifi.createMulticastLock("KaraokeBeaconLock");
                    lock.setReferenceCounted(false);
                    lock.acquire();
                }
            }

            // The socket is created unbound so that reuse can be set before binding to port 8898
            // on all local addresses.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress(8898));
            // receive then throws a timeout exception after timeoutMs, which the catch turns into
            // a null result.
            socket.setSoTimeout(timeoutMs);

            byte[] buffer = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            // Only the first datagram is examined; if it is not JSON or names another service, the
            // method returns null even if a beacon arrives later. Datagrams longer than 1024 bytes
            // are truncated.
            socket.receive(packet);

            String msg = new String(packet.getData(), 0, packet.getLength(), "UTF-8");
            JSONObject json = new JSONObject(msg);
            if ("karaoke-station".equals(json.optString("service"))) {
                // Returns null when the key is missing, which the caller treats as no beacon.
                String url = json.optString("url", null);
                Log.i(TAG, "Discovered station via UDP beacon: " + url);
                return url;
            }
        } catch (Exception e) {
            // Socket timeout or error
        } finally {
            if (socket != null) {
                try { socket.close(); } catch (Exception ignored) {}
            }
            // Released only when held, since acquisition may have been skipped when there was no
            // context or WifiManager.
            if (lock != null && lock.isHeld()) {
                try { lock.release(); } catch (Exception ignored) {}
            }
        }
        return null;
    }

    private static String queryCloudForLanUrl() {
        try {
            URL url = new URL(CLOUD_URL + "/api/sing/bootstrap");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1500);
            conn.setReadTimeout(1500);
            conn.setRequestMethod("GET");
            // The body is read line by line with line breaks dropped, which leaves the JSON
            // parseable.
            if (conn.getResponseCode() == 200) {
                InputStream is = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                JSONObject json = new JSONObject(response.toString());
                String lanApiUrl = json.optString("lan_api_url", null);
                if (lanApiUrl != null && !lanApiUrl.isEmpty()) {
                    Log.i(TAG, "Discovered LAN endpoint from Cloud Bootstrap: " + lanApiUrl);
                    conn.disconnect();
                    return lanApiUrl;
                }
            }
            conn.disconnect();
        } catch (Exception e) {
            // Ignore exception
        }
        return null;
    }

    /**
     * Null callbacks are ignored, so discovery can run purely for its side effects.
     */
    private static void postResult(DiscoveryCallback callback, String url, String typeDesc) {
        mainHandler.post(() -> {
            if (callback != null) {
                callback.onServerFound(url, typeDesc);
            }
        });
    }
}
