/*
 * Builds playlists through the expander, either from file and type arrays or from generated track
 * names, and checks how they behave. One test expands a remote M3U served over loopback HTTP, with
 * the server up and then down. Others check that next and previous wrap at the ends only under
 * repeat-all, and that a shuffle reaches every item. The last saves a playlist to a file and loads
 * it back to compare identity, order and the stricter matches check.
 */
package com.velrorio.raja_blmlih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The expander's M3U expansion and the Playlist rules the screens and managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same array fills both of the first two arguments and the third is null, so only the
     * types differ between calls.
     */
    private static Playlist expand(String[] files, String[] types) {
        return new Playlist.PlaylistExpander("test.Owner", "Test").addTracks(files, files, null, types).build();
    }

    /**
     * The modes are set on the expander's fields before addTracks and build; the wrap and shuffle
     * tests rely on the built playlist carrying them. Names run t0.ogg, t1.ogg, and so on.
     */
    private static Playlist tracks(int count, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("test.Owner", "Test");
        expander.shuffleMode = shuffle;
        expander.repeatMode = repeat;
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "t" + i + ".ogg";
        }
        return expander.addTracks(files, files, null, null).build();
    }

    @Test
    public void remoteM3uEntryIsReplacedByItsTracksAndSkippedWhenTheServerIsDown() throws Exception {
        // Port 0 lets the system pick a free port on the loopback address, and the list URL is
        // built from it below.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // The body has an EXTINF title for an absolute URL, a blank line and the relative name
            // b.ogg; the test expects the blank line dropped and b.ogg resolved against the list's
            // own URL.
            byte[] body = "#EXTM3U\n#EXTINF:60,First\nhttp://127.0.0.1/a.ogg\n\nb.ogg\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String list = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
        String[] files = {"one.ogg", list, "two.ogg"};
        String[] types = {"TRACK", "PLAYLIST", "TRACK"};
        try {
            Playlist playlist = expand(files, types);
            // The PLAYLIST entry is replaced in place by its two tracks, so they sit between
            // one.ogg and two.ogg.
            assertEquals(Arrays.asList("one.ogg", "http://127.0.0.1/a.ogg",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/b.ogg", "two.ogg"),
                    PlaylistManagerTest.uris(playlist));
            // Index 1 is the first expanded track, and its title comes from the EXTINF line.
            assertEquals("First", playlist.getItem(1).title);
        } finally {
            server.stop(0);
        }
        // The server is stopped here, so expanding again drops the remote entry and leaves only
        // the two plain tracks.
        assertEquals(Arrays.asList("one.ogg", "two.ogg"), PlaylistManagerTest.uris(expand(files, types)));
    }

    @Test
    public void nextAndPreviousWrapOnlyWithRepeatAll() {
        // Under OFF, next from the last of three returns false and the index stays at 2; previous
        // from 0 stays at 0.
        Playlist off = tracks(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        off.setCurrentIndex(2);
        assertFalse(off.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, off.getCurrentIndex());
        off.setCurrentIndex(0);
        off.previous();
        assertEquals(0, off.getCurrentIndex());

        // Under ALL_TRACKS, next from 2 wraps to 0 and returns true, and previous from 0 wraps
        // back to 2.
        Playlist all = tracks(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertTrue(all.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, all.getCurrentIndex());
        all.previous();
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryItemOnceAndChangesTheOrder() {
        Playlist shuffled = tracks(12, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        shuffled.shuffle();
        Set<Integer> played = new HashSet<>();
        // Only indexes reached by next are collected, so 12 distinct values mean that advancing
        // reaches every item before next returns false.
        while (shuffled.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(shuffled.getCurrentIndex());
        }
        assertEquals(12, played.size());
        assertEquals(12, shuffled.size());
        assertTrue(shuffled.hasSameOrder(shuffled));
        // A fresh sequential playlist of the same names must differ in order from the shuffled
        // one.
        assertFalse(shuffled.hasSameOrder(tracks(12, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF)));
    }

    @Test
    public void aReloadedCopyIsTheSamePlaylistButNotInStep() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = tracks(3, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        // The save and the load use the same file name in the app's context, so the loader reads
        // back exactly what was written.
        new Playlist.PlaylistLoader(playlist).save(context, "copy.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "copy.json");
        Playlist copy = loader.getPlaylist(context);

        assertTrue(copy.isSameAs(playlist));
        assertTrue(copy.hasSameOrder(playlist));
        // matches fails for the reloaded copy but holds for the playlist itself, so it is stricter
        // than isSameAs and hasSameOrder.
        assertFalse(copy.matches(playlist));
        assertTrue(playlist.matches(playlist));
        assertFalse(playlist.isSameAs(null));
        // An empty playlist under another owner and name is not the same, and neither is null.
        assertFalse(playlist.isSameAs(
                new Playlist.PlaylistExpander("other.Owner", "Other").addTracks(new String[0], null, null, null).build()));
    }
}
