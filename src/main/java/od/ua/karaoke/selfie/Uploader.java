/*
 * Uploads a recorded video to a karaoke server from either a File or a content Uri, doing all
 * network work off the main thread. Both public entry points queue work on one shared
 * single-thread executor, so uploads run one at a time in submission order, and every callback is
 * posted back to the main looper. The shared core first tries a chunked protocol: an init POST
 * returns an upload id, then 512 KB pieces are sent by PATCH in order, then a finish POST
 * completes it. If any step of that path fails, or the size is unknown, it streams the whole body
 * in one POST to the older endpoint, reopening the source from its start.
 */
package od.ua.karaoke.selfie;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class Uploader {
    private static final String TAG = "Uploader";
    /**
     * Static and single-threaded, so a second upload waits in the queue until the first one has
     * fully finished, including any fallback attempt.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so callback implementations can touch UI directly.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 512 KB chunk size
    private static final int CHUNK_SIZE = 512 * 1024;

    /**
     * All three methods are called on the main thread. onProgress gets -1 as percentage when the
     * size is unknown in the direct-stream path, and the chunked path holds it at 95 or below
     * until the finish call succeeds.
     */
    public interface Callback {
        void onSuccess(String responseBody);
        void onError(String errorMessage);
        void onProgress(int percentage, long sentBytes, long totalBytes);
    }

    /**
     * The file is checked on the worker thread, so a missing or empty file reaches the caller as
     * onError with the message rather than as a thrown exception. The supplier builds a new
     * FileInputStream on each call, so a fallback attempt can read the file again from byte 0.
     */
    public static void uploadVideo(File videoFile, String title, double pos, long trackId, String serverBaseUrl, String clientToken, Callback callback) {
        executor.execute(() -> {
            try {
                if (videoFile == null || !videoFile.exists() || videoFile.length() == 0) {
                    throw new Exception("Файл відео не знайдено або він порожній");
                }
                uploadResumableInternal(() -> new FileInputStream(videoFile), videoFile.length(), videoFile.getName(), title, pos, trackId, serverBaseUrl, clientToken, callback);
            } catch (Exception ex) {
                Log.e(TAG, "Upload failed", ex);
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(ex.getMessage());
                });
            }
        });
    }

    /**
     * Name and size lookups through the content resolver are best effort: their exceptions are
     * swallowed, leaving the defaults "guest_video.mp4" and -1 in place.
     */
    public static void uploadUri(Context context, Uri videoUri, String title, double pos, long trackId, String serverBaseUrl, String clientToken, Callback callback) {
        executor.execute(() -> {
            try {
                if (videoUri == null) {
                    throw new Exception("URI відео не вказано");
                }
                
                // Query metadata to get filename and size
                String filename = "guest_video.mp4";
                // -1 marks an unknown size; if it stays at or below 0 after both lookups, the
                // chunked path is skipped and the direct stream uses chunked transfer encoding.
                long size = -1;
                try (Cursor cursor = context.getContentResolver().query(videoUri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns.SIZE);
                        if (nameIndex != -1) {
                            String actualName = cursor.getString(nameIndex);
                            if (actualName != null && !actualName.isEmpty()) {
                                filename = actualName;
                            }
                        }
                        if (sizeIndex != -1) {
                            size = cursor.getLong(sizeIndex);
                        }
                    }
                } catch (Exception ignored) {}

                // Second chance at the size when the query gave no positive SIZE column, by asking
                // the opened file descriptor for its stat size.
                if (size <= 0) {
                    try (ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(videoUri, "r")) {
                        if (pfd != null) {
                            size = pfd.getStatSize();
                        }
                    } catch (Exception ignored) {}
                }

                // Each call of the supplier opens a new stream on the Uri, so the fallback does
                // not continue from where the chunked attempt stopped reading.
                uploadResumableInternal(() -> context.getContentResolver().openInputStream(videoUri), size, filename, title, pos, trackId, serverBaseUrl, clientToken, callback);
            } catch (Exception ex) {
                Log.e(TAG, "Upload uri failed", ex);
                mainHandler.post(() -> {
                    if (callback != null) callback.onError(ex.getMessage());
                });
            }
        });
    }

    /**
     * Lets the upload core open the source more than once, since the chunked attempt may already
     * have consumed part of a stream before failing.
     */
    private interface StreamSupplier {
        InputStream get() throws Exception;
    }

    /**
     * Runs on the executor thread and ends with one onSuccess or onError post. Progress from a
     * failed chunked attempt may be followed by progress from the fallback starting again near
     * zero.
     */
    private static void uploadResumableInternal(StreamSupplier streamSupplier, long totalSize, String filename, String title, double pos, long trackId, String serverBaseUrl, String clientToken, Callback callback) {
        String cleanBaseUrl = serverBaseUrl.replaceAll("/+$", "");
        String finalToken = (clientToken != null && !clientToken.isEmpty()) ? clientToken : "android_guest";

        // Step 1: Try to initialize resumable upload (only if totalSize is known)
        boolean success = false;
        // The init request needs total_size and the progress math divides by totalSize, so the
        // chunked protocol is tried only for a positive size.
        if (totalSize > 0) {
            try {
                URL initUrl = new URL(cleanBaseUrl + "/api/sing/upload/init");
                HttpURLConnection initConn = (HttpURLConnection) initUrl.openConnection();
                initConn.setRequestMethod("POST");
                initConn.setDoOutput(true);
                initConn.setRequestProperty("Content-Type", "application/json");
                initConn.setConnectTimeout(8000);
                initConn.setReadTimeout(12000);

                JSONObject initReq = new JSONObject();
                initReq.put("client_token", finalToken);
                initReq.put("filename", filename);
                initReq.put("total_size", totalSize);
                initReq.put("chunk_size", CHUNK_SIZE);
                initReq.put("title", title != null ? title : "song");
                initReq.put("track_id", String.valueOf(trackId));
                initReq.put("pos", String.valueOf(pos));

                try (OutputStream os = initConn.getOutputStream()) {
                    os.write(initReq.toString().getBytes("UTF-8"));
                }

                if (initConn.getResponseCode() == 200) {
                    String response = readResponse(initConn);
                    JSONObject initJson = new JSONObject(response);
                    String uploadId = initJson.optString("upload_id");
                    // The server's count wins; the default is a ceiling division, e.g. 1,300,000
                    // bytes gives (1,300,000 + 524,287) / 524,288 = 3 chunks.
                    int totalChunks = initJson.optInt("total_chunks", (int) ((totalSize + CHUNK_SIZE - 1) / CHUNK_SIZE));

                    if (uploadId != null && !uploadId.isEmpty()) {
                        // Step 2: Upload chunks sequentially
                        byte[] buffer = new byte[CHUNK_SIZE];
                        long sentTotal = 0;

                        try (InputStream is = streamSupplier.get()) {
                            // Stops at totalChunks or at the end of the stream, whichever comes
                            // first.
                            for (int i = 0; i < totalChunks; i++) {
                                int bytesRead = 0;
                                
                                // Read exactly CHUNK_SIZE or until stream end
                                while (bytesRead < CHUNK_SIZE) {
                                    // A single read may return fewer bytes than asked, so this
                                    // inner loop fills the buffer until full or at end of stream,
                                    // keeping every chunk but the last exactly CHUNK_SIZE long.
                                    int r = is.read(buffer, bytesRead, CHUNK_SIZE - bytesRead);
                                    if (r == -1) break;
                                    bytesRead += r;
                                }

                                // Zero bytes means the stream ended on a chunk boundary, so there
                                // is nothing more to send.
                                if (bytesRead <= 0) break;

                                // Send chunk to server via PATCH
                                URL patchUrl = new URL(cleanBaseUrl + "/api/sing/upload?upload_id=" + URLEncoder.encode(uploadId, "UTF-8") + "&chunk=" + i + "&offset=" + sentTotal);
                                // The offset is the byte count sent before this chunk, e.g. chunk
                                // 2 goes with offset 1,048,576, letting the server place each
                                // piece.
                                HttpURLConnection patchConn = (HttpURLConnection) patchUrl.openConnection();
                                patchConn.setRequestMethod("PATCH");
                                patchConn.setDoOutput(true);
                                patchConn.setRequestProperty("Content-Type", "application/octet-stream");
                                patchConn.setConnectTimeout(10000);
                                patchConn.setReadTimeout(30000);

                                try (OutputStream os = patchConn.getOutputStream()) {
                                    os.write(buffer, 0, bytesRead);
                                }

                                int patchCode = patchConn.getResponseCode();
                                patchConn.disconnect();
                                // The exception is caught by the outer catch, which abandons the
                                // chunked attempt and leads into the direct stream.
                                if (patchCode != 200) {
                                    throw new Exception("Помилка частини " + i + ": HTTP " + patchCode);
                                }

                                sentTotal += bytesRead;
                                
                                final long displaySent = sentTotal;
                                // Capped so 100 is reported only after finish succeeds; e.g. for
                                // 1,300,000 bytes, after two chunks 1,048,576 × 100 / 1,300,000 =
                                // 80, and the last chunk would give 100 but shows 95.
                                final int percent = (int) Math.min(95, (sentTotal * 100) / totalSize);
                                // The loop variables are copied into finals first because the
                                // lambda runs later on the main thread and needs fixed values.
                                mainHandler.post(() -> {
                                    if (callback != null) callback.onProgress(percent, displaySent, totalSize);
                                });
                            }
                        }

                        // Step 3: Finish chunked upload
                        URL finishUrl = new URL(cleanBaseUrl + "/api/sing/upload/finish");
                        HttpURLConnection finishConn = (HttpURLConnection) finishUrl.openConnection();
                        finishConn.setRequestMethod("POST");
                        finishConn.setDoOutput(true);
                        finishConn.setRequestProperty("Content-Type", "application/json");
                        finishConn.setConnectTimeout(10000);
                        finishConn.setReadTimeout(30000);

                        JSONObject finishReq = new JSONObject();
                        finishReq.put("upload_id", uploadId);

                        try (OutputStream os = finishConn.getOutputStream()) {
                            os.write(finishReq.toString().getBytes("UTF-8"));
                        }

                        // A non-200 reply leaves success false, so the whole video is sent again
                        // through the direct stream.
                        if (finishConn.getResponseCode() == 200) {
                            final String resp = readResponse(finishConn);
                            success = true;
                            mainHandler.post(() -> {
                                if (callback != null) {
                                    callback.onProgress(100, totalSize, totalSize);
                                    callback.onSuccess(resp);
                                }
                            });
                        }
                        finishConn.disconnect();
                    }
                }
                // Reached only when no exception occurred; on an exception the catch skips it.
                initConn.disconnect();
            } catch (Exception e) {
                Log.w(TAG, "Resumable upload failed, falling back to legacy direct stream", e);
            }
        }

        // A completed chunked upload has already posted onSuccess, so the direct stream must not
        // run.
        if (success) return;

        // FALLBACK: Direct streaming (legacy /api/sing/upload endpoint)
        HttpURLConnection conn = null;
        try {
            String safeTitle = (title != null && !title.isEmpty()) ? title : "song";
            // Takes the text after the last dot, e.g. "clip.final.mov" gives "mov"; names without
            // a dot default to "mp4".
            String ext = filename.contains(".") ? filename.substring(filename.lastIndexOf('.') + 1) : "mp4";
            String queryParams = "?title=" + URLEncoder.encode(safeTitle, "UTF-8") +
                    "&pos=" + String.format(Locale.US, "%.3f", pos) +
                    "&track_id=" + trackId +
                    "&ext=" + URLEncoder.encode(ext, "UTF-8");
            
            // pos was formatted with Locale.US to three decimals, e.g. 12.5 becomes "12.500", so
            // the decimal separator is a dot whatever the device locale is.
            URL url = new URL(cleanBaseUrl + "/api/sing/upload" + queryParams);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(90000);
            conn.setRequestProperty("Content-Type", "video/mp4");

            // A known size lets the body be sent with a fixed Content-Length; otherwise it is
            // streamed in 64 KB transfer chunks without buffering the whole video in memory.
            if (totalSize > 0) {
                conn.setFixedLengthStreamingMode(totalSize);
            } else {
                conn.setChunkedStreamingMode(65536);
            }

            // The source is opened anew here, so the body always starts at byte 0 even after a
            // partial chunked attempt.
            try (OutputStream os = conn.getOutputStream();
                 InputStream is = streamSupplier.get()) {
                
                byte[] buffer = new byte[65536];
                int bytesRead;
                long totalRead = 0;
                
                while ((bytesRead = is.read(buffer)) != -1) {
                    os.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;

                    final long displayRead = totalRead;
                    // Unlike the chunked path this may reach 100 before the server answers; -1
                    // signals that no percentage can be computed.
                    final int displayPercent = (totalSize > 0) ? (int) Math.min(100, (totalRead * 100) / totalSize) : -1;
                    mainHandler.post(() -> {
                        if (callback != null) callback.onProgress(displayPercent, displayRead, totalSize);
                    });
                }
                os.flush();
            }

            // Reading the status code sends any remaining body and waits for the server's reply,
            // limited by the 90 s read timeout.
            int responseCode = conn.getResponseCode();
            if (responseCode >= 200 && responseCode < 300) {
                final String resp = readResponse(conn);
                mainHandler.post(() -> {
                    if (callback != null) callback.onSuccess(resp);
                });
            } else {
                throw new Exception("Сервер відповів кодом " + responseCode);
            }
        } catch (Exception e) {
            Log.e(TAG, "Legacy upload error", e);
            // The message is prefixed, so callers see it differently from the validation errors
            // posted by the entry points.
            mainHandler.post(() -> {
                if (callback != null) callback.onError("Помилка зв'язку: " + e.getMessage());
            });
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reads from the error stream when the status is 400 or above, and joins the lines with '\n',
     * so a non-empty result ends with a newline.
     */
    private static String readResponse(HttpURLConnection conn) throws Exception {
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream(), "UTF-8"))) {
            StringBuilder response = new StringBuilder();
            String responseLine;
            while ((responseLine = br.readLine()) != null) {
                response.append(responseLine).append('\n');
            }
            return response.toString();
        }
    }
}
