package com.velrorio.raja_blmlih;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Goes out to a live stream's server to get the station status: the SHOUTcast status page
 * scheme://host:port/7.html of the stream's own address. Its HTML body is one line of seven
 * comma-separated fields: current listeners, stream status, peak, max, unique listeners, bitrate
 * and the song title (which may itself hold commas).
 */
public class MetadataFetchTask extends MetadataTask<String> {

    /** The status page is only answered to a browser. */
    private static final String USER_AGENT =
            "Mozilla/5.0 (Linux; Android 9) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/70.0 Mobile Safari/537.36";

    private String url;

    /**
     * Delivered on the main thread. On a failure onError comes first, with the stream URL and -1
     * (the page could not be fetched) or -3 (it did not parse); the task always ends with onLoaded,
     * given StreamInfo.empty() when nothing was parsed.
     */
    public interface LoadCallback {
        void onLoaded(StreamInfo info);

        default void onError(String urlOrHtml, int code) {}
    }

    public MetadataFetchTask(MetadataFetchTask.LoadCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            page = fetchStatusPage(url);
        } catch (IOException e) {
            return -1;
        }
        StreamInfo info = parse(page);
        return info != null ? info : (Object) (-3);
    }

    @Override
    protected void onPostExecute(Object result) {
        LoadCallback loadCallback = (LoadCallback) callback;
        if (result instanceof Integer) {
            loadCallback.onError(url, (Integer) result);
            loadCallback.onLoaded(StreamInfo.empty());
        } else {
            loadCallback.onLoaded((StreamInfo) result);
        }
    }

    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) status.openConnection();
        connection.setRequestProperty("User-Agent", USER_AGENT);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0; ) {
                page.write(buffer, 0, n);
            }
            return page.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The seven fields of the page's text, or null when it does not hold them. */
    private static StreamInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo(fields[6].trim());
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        return info;
    }
}
