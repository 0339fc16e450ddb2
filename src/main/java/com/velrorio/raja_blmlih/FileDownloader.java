/*
 * Fetches URLs into files on the IntentService worker, one request after another, and reports
 * every step by local broadcast. Cancellation works on timestamps: onStartCommand, on the main
 * thread, stores each CANCEL's TIMESTAMP per URL in a concurrent map, and the worker compares that
 * with each request's own TIMESTAMP before connecting and after every chunk read. download returns
 * true only after the whole body is written, and onHandleIntent deletes the target file for any
 * other outcome.
 */
package com.velrorio.raja_blmlih;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads extra.FROM_URI over HTTP into extra.TO_PATH, one request at a time. It broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES) and then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE); every broadcast carries the request's extras, so FROM_URI, TO_PATH,
 * AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT go back to AudioCacheService. A download
 * that does not end DOWNLOADED leaves no file.
 */
public class FileDownloader extends IntentService {

    /** Time of the latest CANCEL per URL; it stops the downloads of that URL requested before. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once instead of waiting behind the download it stops.
        if ("com.velrorio.raja_blmlih.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancelTimes.put(intent.getStringExtra("com.velrorio.raja_blmlih.extra.FROM_URI"),
                    intent.getLongExtra("com.velrorio.raja_blmlih.extra.TIMESTAMP", 0));
        // The CANCEL intent is still queued, and onHandleIntent drops it when its turn comes.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ("com.velrorio.raja_blmlih.FileDownloader.action.CANCEL".equals(intent.getAction())) return;

        File file = new File(intent.getStringExtra("com.velrorio.raja_blmlih.extra.TO_PATH"));
        // Stays ERROR when download throws; error then holds the exception message.
        String action = "com.velrorio.raja_blmlih.FileDownloader.broadcast.ERROR";
        String error = null;
        boolean downloaded = false;
        try {
            downloaded = download(intent, file);
            action = downloaded
                    ? "com.velrorio.raja_blmlih.FileDownloader.broadcast.DOWNLOADED"
                    : "com.velrorio.raja_blmlih.FileDownloader.broadcast.CANCELLED";
        } catch (IOException e) {
            error = e.getMessage();
        }
        // A cancelled or failed download leaves no partial file behind.
        if (!downloaded) file.delete();

        // The result copies every extra of the request, so the receiver can match it to what it
        // asked for.
        Intent result = resultOf(intent, action);
        if (error != null) result.putExtra("com.velrorio.raja_blmlih.extra.ERROR_MESSAGE", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static Intent resultOf(Intent request, String action) {
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(request);
        return result;
    }

    /**
     * A cancel stamped at or after the request's time stops it: a request stamped 100 is stopped
     * by a cancel stamped 150, while a request stamped 200 still runs.
     */
    private boolean isCancelled(String url, long timestamp) {
        Long cancelTime = cancelTimes.get(url);
        return cancelTime != null && cancelTime >= timestamp;
    }

    /** Fetches the request into file; false when a cancel stopped it. */
    private boolean download(Intent request, File file) throws IOException {
        String url = request.getStringExtra("com.velrorio.raja_blmlih.extra.FROM_URI");
        long timestamp = request.getLongExtra("com.velrorio.raja_blmlih.extra.TIMESTAMP", 0);
        // Checked before any connection is opened.
        if (isCancelled(url, timestamp)) return false;

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Timeouts surface as IOExceptions and so end as ERROR.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra("com.velrorio.raja_blmlih.extra.ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            // For example, 404 fails as "HTTP 404 Not Found", while 206 passes as a 2xx code.
            if (code / 100 != 2) throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            // Parameters are cut off and the server's type is lowercased: "Audio/X-MpegURL;
            // charset=utf-8" is compared as "audio/x-mpegurl", so the list needs lowercase entries
            // to match.
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.velrorio.raja_blmlih.extra.UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.US)))
                throw new IOException("Unacceptable content type " + type);

            // 0 when the server does not say (AudioCacheService then shows no progress bar).
            long total = Math.max(connection.getContentLength(), 0);
            // Sent only after the status and type checks pass, so a rejected response gives ERROR
            // without DOWNLOADING.
            broadcastManager.sendBroadcast(resultOf(request, "com.velrorio.raja_blmlih.FileDownloader.broadcast.DOWNLOADING"));

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[65536];
                long position = 0, lastProgress = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after every read, so a cancel takes effect within one chunk of up to
                    // 64 KiB.
                    if (isCancelled(url, timestamp)) return false;
                    out.write(buffer, 0, count);
                    position += count;
                    // At most one PROGRESS a second.
                    long now = SystemClock.elapsedRealtime();
                    // lastProgress starts at 0 while elapsedRealtime counts from boot, so the
                    // first chunk already sends a PROGRESS.
                    if (now - lastProgress >= 1000) {
                        lastProgress = now;
                        Intent progress = resultOf(request, "com.velrorio.raja_blmlih.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.velrorio.raja_blmlih.extra.PROGRESS_BYTES", position);
                        progress.putExtra("com.velrorio.raja_blmlih.extra.TOTAL_BYTES", total);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        // Reached only when the stream ended without a cancel.
        return true;
    }
}
