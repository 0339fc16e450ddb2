/*
 * Tests MetadataFetchTask and AssetMetadataTask, which deliver their results through the main
 * looper. await idles that looper while polling a condition. The stream tests start StreamServer
 * on a free port. One opens a listener before fetching, so the status counts that listener; the
 * other stops the server first to reach the error path. The asset test registers tags on
 * Robolectric's shadow retriever for the asset's descriptor before running the task.
 */
package com.velrorio.raja_blmlih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.velrorio.raja_blmlih.stub.StreamServer;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups: a live stream's status from the stand-in server, an asset's tags. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /** Idles the main looper, where the tasks deliver, until done holds (at most 10 s). */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // The loop ends early as soon as the condition holds, so a fast task costs only a few
        // idles.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Checking again after the loop fails the test on timeout instead of returning silently.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void liveStreamGetsTheServerStatus() throws Exception {
        StreamServer server = new StreamServer("stubs/stream");
        // Passing port 0 lets the system pick a free port, and start returns the port it took.
        String url = "http://localhost:" + server.start(0) + "/stream";
        try {
            URLConnection listener = new URL(url).openConnection();
            // Reading one byte makes the server count this connection as current, unique and peak
            // before the task asks for status. The connection stays open until server.stop.
            assertTrue(listener.getInputStream().read() >= 0);
            AtomicReference<StreamInfo> loaded = new AtomicReference<>();
            new MetadataFetchTask(loaded::set).execute(url);
            await(() -> loaded.get() != null);
            StreamInfo info = loaded.get();
            // The server's status line is current,1,peak,max,unique,bitrate,title. With one
            // listener, every count is 1, and status is the fixed second field.
            assertEquals(Arrays.asList(1, 1, 1, 1, StreamServer.MAX_LISTENERS, StreamServer.BITRATE),
                    Arrays.asList(info.status, info.currentListeners, info.uniqueListeners, info.peakListeners,
                            info.maxListeners, info.bitrate));
            // The title is the name of the first .ogg file the server found in its folder.
            assertEquals("placeholder.ogg", info.getSongTitle());
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableServerReportsTheUrlThenEmpty() throws Exception {
        StreamServer server = new StreamServer("stubs/stream");
        String url = "http://localhost:" + server.start(0) + "/stream";
        // Stopping right after taking the port leaves nothing listening on it, so the task's
        // connection fails.
        server.stop();
        List<String> calls = new CopyOnWriteArrayList<>();
        new MetadataFetchTask(new MetadataFetchTask.LoadCallback() {
            @Override
            public void onLoaded(StreamInfo info) {
                // This is an identity comparison, so only the exact instance returned by
                // StreamInfo.empty() counts as empty.
                calls.add(info == StreamInfo.empty() ? "empty" : "info");
            }

            @Override
            public void onError(String urlOrHtml, int code) {
                calls.add(code + " " + urlOrHtml);
            }
        }).execute(url);
        await(() -> calls.size() == 2);
        // Order matters: onError comes first with code -1 and the requested URL, then onLoaded
        // with the empty info.
        assertEquals(Arrays.asList("-1 " + url, "empty"), calls);
    }

    @Test
    public void assetGivesItsTags() throws Exception {
        File file = new File("stubs/stream/placeholder.ogg");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        // The shadow retriever keys metadata by data source. This one uses the same descriptor,
        // offset 0 and length as the asset handed to the task.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        AtomicReference<TrackInfo> loaded = new AtomicReference<>();
        // The cast fixes the functional type of loaded::set as TrackInfoCallback.
        new AssetMetadataTask((TrackInfoCallback) loaded::set).execute(asset);
        await(() -> loaded.get() != null);
        // The year is compared as the string that was registered, not as a number.
        assertEquals(Arrays.asList("Artist", "Album", "2001"),
                Arrays.asList(loaded.get().artist, loaded.get().album, loaded.get().year));
    }
}
