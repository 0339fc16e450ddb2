package com.velrorio.raja_blmlih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Drives AudioCacheService through its intents, and its helper services through the intents it
 * starts them with, against an HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by the service's action and extra names.
     */
    static final String P = "com.velrorio.raja_blmlih.";
    static final byte[] AUDIO = "not really audio".getBytes();

    Application app;
    HttpServer server;
    String url;
    String tmpdir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // As on Android, where java.io.tmpdir is the app's cache directory.
        tmpdir = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", app.getCacheDir().getPath());
        // Port 0 lets the system pick a free port; url is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length equals the body size, so the client gets a complete,
            // fixed-length response.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(AUDIO);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    /**
     * For example, "DOWNLOAD" gives action "com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD"
     * with the URL in the FROM_URI extra.
     */
    static Intent action(String action, String url) {
        return new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url);
    }

    /** Runs the helper service AudioCacheService started last, then delivers its broadcasts. */
    void runStartedHelper() throws InterruptedException {
        // Takes the next started-service intent recorded by the shadow application; its component
        // names the helper class to build.
        Intent intent = shadowOf(app).getNextStartedService();
        Class<? extends Service> helper;
        try {
            helper = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Creates the helper and calls onStartCommand with flags 0 and start id 1.
        Service service = Robolectric.buildService(helper, intent).create().startCommand(0, 1).get();
        // Polls every 10 ms for at most about 10 s, so a helper that never calls stopSelf does not
        // hang the test.
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(10);
        // Results posted to the main thread are only delivered once the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    AudioCacheService download(Intent request) throws InterruptedException {
        // Created without a start intent; the request is handed over in the next call.
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.onStartCommand(request, 0, 1);
        runStartedHelper();
        return service;
    }

    @Test
    public void downloadCachesTheFileAndAutoplays() throws Exception {
        // The shadow records this broadcast when the service fires it, so the test can check that
        // autoplay went off.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = download(action("DOWNLOAD", url)
                .putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", play));

        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.complete);
        // The path built from the URL and the one built from the stored file name must be the same
        // file.
        assertEquals(service.getCachePath(url), service.getCachePath(item.fileName));
        assertEquals(new String(AUDIO), new String(Files.readAllBytes(new File(service.getCachePath(url)).toPath())));
        assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        AudioCacheService service = download(action("DOWNLOAD", url));
        File file = new File(service.getCachePath(url));
        assertTrue(file.exists());

        // Start id 2 marks this as the service's second command.
        service.onStartCommand(action("DELETE", url), 0, 2);
        // The delete task reports on the main looper after the file is gone; idle until it has.
        for (int i = 0; i < 1000 && service.isInCache(url); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertFalse(file.exists());
        assertFalse(service.isInCache(url));
        // The entry stays in the map but goes back to READY.
        assertEquals(CacheItem.CacheState.READY, service.getItem(url).state);
    }

    @Test
    public void mapSurvivesSaveAndReload() throws Exception {
        AudioCacheService first = Robolectric.buildService(AudioCacheService.class).create().get();
        // Switching files starts a loader helper, which finds no saved file on the first run.
        first.switchToFile("test_cache.dat");
        runStartedHelper(); // loader: no file yet
        first.setComplete(url, true);
        first.setStatus(url, CacheItem.CacheState.DOWNLOADED);
        first.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE")
                .putExtra(P + "extra.FILENAME", "test_cache.dat"), 0, 1);
        runStartedHelper(); // saver
        first.onDestroy();
        // Drops the map held under this file name, so the second service starts from what the
        // saver wrote.
        AudioCacheService.registerCacheMap("test_cache.dat", null);

        AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
        second.switchToFile("test_cache.dat");
        runStartedHelper(); // loader

        assertTrue(second.getItem(url).complete);
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItem(url).state);
    }

    @Test
    public void downloadFromADownServerEndsInError() throws Exception {
        // Stopped before the request, so the connection to the URL fails.
        server.stop(0);
        final List<Intent> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        // Lets the filter match broadcasts that carry the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent);
            }
        }, filter);

        AudioCacheService service = download(action("DOWNLOAD", url));

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        // The error names the failing URL in FILE and carries a non-empty message.
        assertEquals(url, errors.get(0).getStringExtra(P + "extra.FILE"));
        assertFalse(errors.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").isEmpty());
    }
}
