/*
 * Holds one screen's tracks in list order, plus a separate play order made of indexes into that
 * list, and a current index that previous and next move through the play order. PlaylistExpander
 * gathers tracks from string arrays and can swap a remote M3U entry for the tracks it lists. Its
 * build method then creates the Playlist, shuffles the play order when the mode asks for it, and
 * records the result in a static map keyed by id. Later expanders for the same id read that map to
 * carry over the folder, shuffle and repeat settings. PlaylistLoader writes a playlist as JSON to
 * a private app file, reads it back and also records the result in the map.
 */
package com.velrorio.raja_blmlih;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tracks of one screen, the current track, and the shuffle and repeat modes. The id is the
 * owner activity's class name; the folder is the asset folder that asset tracks are relative to.
 * Shuffling changes the play order, not the order the items are listed in.
 */
public class Playlist {

    /**
     * Saved by name and restored with valueOf, so renaming a constant makes files saved earlier
     * fail to load with an IOException.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * next and previous only check for ALL_TRACKS, which makes them wrap; ONE_TRACK behaves like
     * OFF in both. Saved by name, like ShuffleMode.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /** The last playlist built or loaded for each id: expanders for that id take its settings. */
    private static final Map<String, Playlist> KNOWN = new HashMap<>();

    /**
     * Holds the owner activity's class name; it is the key in KNOWN, and isSameAs compares
     * playlists by it.
     */
    public String id;
    public String title;
    public String name;
    public String source;
    /**
     * Copied from an expander's path, and handed on to later expanders built with the same id.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Stopped until a player reports on this playlist; savePlaybackState stores its name. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String artwork;
    public String category;

    /**
     * Items in list order, which is the order the adapter shows them in; add appends the item here
     * and its index to order, so the two lists stay the same size.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** Play order: indexes into items. */
    private final List<Integer> order = new ArrayList<>();
    /**
     * -1 means there is no current track. This is an index into items, not a position in order,
     * and setCurrentIndex stores any value without checking it.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // Any index out of range, including -1, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first item that AudioItem.matches accepts, or -1 when none does.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even an item whose own uri is null.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    private int playPosition() {
        // Finds the current item's place in the play order with a linear search; it is -1 when
        // currentIndex is -1 or not in order.
        return order.indexOf(currentIndex);
    }

    /** Moves the current track back one place in the play order; with repeat all it wraps. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current track, playPosition is -1, so position becomes -2 and goes to the wrap
        // branch.
        int position = playPosition() - 1;
        if (position < 0) {
            // Before the first play position it wraps to the last under repeat all and otherwise
            // stays on the first. Example: order [2,0,1] with current 2 gives position -1, which
            // becomes 2 (current 1) under repeat all or 0 (current 2) otherwise.
            position = repeatMode == RepeatMode.ALL_TRACKS ? order.size() - 1 : 0;
        }
        currentIndex = order.get(position);
    }

    /**
     * Moves the current track on one place in the play order. Past the last track it wraps with
     * repeat all; otherwise it stays and answers false.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // With no current track this starts at play position 0. Example: order [2,0,1] with
        // current 1 gives position 3, which is not less than 3, so it wraps to 0 (current 2) under
        // repeat all or answers false.
        int position = playPosition() + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // currentIndex is left as it was.
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** A new random play order on every call. */
    public void shuffle() {
        // Only order changes; items and currentIndex stay put, so the current track stays current
        // but its place in the play order moves.
        Collections.shuffle(order);
    }

    /** This list, or one with the same items in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // The index lists of the play orders are compared first, then the items pair by pair with
        // AudioItem.matches.
        if (other == null || other.size() != size() || !other.order.equals(order)) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** The same playlist (same id), so a reloaded copy still counts. */
    public boolean isSameAs(Playlist other) {
        // Two different instances that both have a null id never count as the same.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** Already in step: this very instance. */
    public boolean matches(Object other) {
        return other == this;
    }

    /** Runs before matches(); nothing to prepare. */
    public static void sync() {
    }

    /** True when an entry is a remote playlist that the playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        // Only the first min(types, files) entries are checked, and only their types; the contents
        // of the files array are never read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    private void add(AudioItem item) {
        // The new index equals items.size() before the add; for example, adding to a list of two
        // items appends 2 to order.
        order.add(items.size());
        items.add(item);
    }

    /**
     * Builds playlists from the four track arrays. On the activity side it only reads them; on the
     * manager side it also fetches each remote M3U playlist entry and puts the tracks it lists in
     * the entry's place. An entry that cannot be fetched is skipped.
     */
    public static class PlaylistExpander {

        /**
         * Only the array-based addTracks changes the state: PENDING before it starts, RUNNING
         * while it runs, FINISHED after. The resource-based addTracks leaves the state alone.
         */
        private enum State { PENDING, RUNNING, FINISHED }

        public String path;
        public ExpandMode expandMode;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String ownerClassName;
        public String description;
        public String author;
        public String artwork;
        public String category;
        private String title;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * Both fields are volatile so that a write on one thread, such as cancel on the main
         * thread, is seen by the loops in addTracks and fetchM3u running on another thread.
         */
        private volatile State state = State.PENDING;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        /** For an existing playlist: its settings are carried over, its tracks are not. */
        public PlaylistExpander(String id, String title) {
            // KNOWN is read under its own lock, the same lock remember uses when it writes.
            this.ownerClassName = id;
            this.title = title;
            Playlist existing;
            synchronized (KNOWN) {
                existing = KNOWN.get(id);
            }
            // With no known playlist, path and both modes stay null, and build then keeps
            // Playlist's defaults of SEQUENTIAL and OFF.
            if (existing != null) {
                path = existing.folder;
                shuffleMode = existing.shuffleMode;
                repeatMode = existing.repeatMode;
            }
        }

        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The files array sets the count; titles, descriptions or types shorter than it give
            // null through at. PLAYLIST entries are stored as they are, without being fetched.
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                        AudioItem.TrackType.parse(at(types, i))));
            }
            return this;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            state = State.RUNNING;
            // Cancellation is checked before each entry, so entries not yet started are skipped;
            // the state still ends as FINISHED.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(at(trackTypes, i));
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        // fetchM3u throws MalformedURLException, which is an IOException, for a
                        // bad entry address or list line, so the whole entry is skipped.
                        for (String[] entry : fetchM3u(files[i])) {
                            // Each fetched address becomes a plain TRACK with the entry's
                            // description; the entry's own title is replaced by the M3U title.
                            tracks.add(new AudioItem(entry[0], entry[1], at(descriptions, i),
                                    AudioItem.TrackType.TRACK));
                        }
                    } catch (IOException e) {
                        // skipped: the other entries still expand
                    }
                } else {
                    tracks.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                }
            }
            state = State.FINISHED;
            return this;
        }

        private static String at(String[] values, int i) {
            // A null array or an index past its end gives null instead of throwing.
            return values != null && i < values.length ? values[i] : null;
        }

        /** The addresses of an M3U list, each with its #EXTINF title or else its file name. */
        private List<String[]> fetchM3u(String address) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            List<String[]> found = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                // getInputStream already throws for statuses of 400 and up; this check also
                // rejects any other code than 200, such as 204.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                String extTitle = null;
                for (String line; (line = reader.readLine()) != null && !isCancelled(); ) {
                    line = line.trim();
                    // An #EXTINF line needs a comma after its first character; the text after the
                    // first comma becomes the title for the next address line.
                    if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        extTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        String url = new URL(new URL(address), line).toString();
                        found.add(new String[] {url,
                                extTitle != null ? extTitle : url.substring(url.lastIndexOf('/') + 1)});
                        // Cleared so that one #EXTINF title applies only to the next address.
                        extTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return found;
        }

        /**
         * Tracks go in through add, so order starts as 0 to n-1 and currentIndex stays -1;
         * remember then replaces any earlier playlist with this id.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.title = title;
            playlist.name = title;
            playlist.folder = path;
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            for (AudioItem track : tracks) {
                playlist.add(track);
            }
            // Shuffles only the play order, after all tracks are in.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            remember(playlist);
            return playlist;
        }

        /** Called from the main thread; addTracks stops before its next entry. */
        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isFinished() {
            return state == State.FINISHED;
        }
    }

    /**
     * A playlist without an id is not recorded; a later playlist with the same id replaces the
     * earlier entry.
     */
    private static void remember(Playlist playlist) {
        if (playlist.id != null) {
            synchronized (KNOWN) {
                KNOWN.put(playlist.id, playlist);
            }
        }
    }

    /**
     * Saves a playlist, with the time of saving, as JSON in the app's private files, and reads it
     * back. Setting state to CANCELLED stops a running load or save.
     */
    public static class PlaylistLoader {

        public enum LoaderState { IDLE, LOADING, SAVING, DONE, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        public long timestamp;
        private final Playlist playlist;
        private JSONObject data;
        private boolean failed;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * If the file is missing, openFileInput throws FileNotFoundException, which reaches the
         * caller; only an empty file sets failed.
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoaderState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // The loop ends when read returns -1, or earlier once state is set to CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load keeps the CANCELLED state and leaves data null, so getPlaylist then
            // returns null.
            if (isCancelled()) {
                return;
            }
            if (bytes.size() == 0) {
                failed = true;
                state = LoaderState.DONE;
                return;
            }
            try {
                data = new JSONObject(bytes.toString("UTF-8"));
                // A parse error or a missing or non-numeric timestamp reaches the caller as an
                // IOException.
                timestamp = data.getLong("timestamp");
            } catch (JSONException e) {
                throw new IOException(e);
            }
            state = LoaderState.DONE;
        }

        public Playlist getPlaylist(Context context) throws IOException {
            // data stays null until load has parsed a file.
            if (data == null) {
                return null;
            }
            try {
                Playlist result = new Playlist();
                // org.json's put with a null value leaves the key out, so a null field that save
                // wrote comes back here as a missing key and so as null.
                result.id = data.optString("id", null);
                result.title = data.optString("title", null);
                result.name = data.optString("name", null);
                result.source = data.optString("source", null);
                result.folder = data.optString("folder", null);
                result.description = data.optString("description", null);
                result.author = data.optString("author", null);
                result.artwork = data.optString("artwork", null);
                result.category = data.optString("category", null);
                // shuffleMode, repeatMode, items, order and currentIndex are required; a missing
                // key or an unknown enum name ends as an IOException.
                result.shuffleMode = ShuffleMode.valueOf(data.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(data.getString("repeatMode"));
                // Without this key the field keeps its default of Stopped.
                if (data.has("playerState")) {
                    result.playerState = AudioService.PlaybackState.valueOf(data.getString("playerState"));
                }
                JSONArray items = data.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject o = items.getJSONObject(i);
                    AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                            o.optString("description", null), AudioItem.TrackType.parse(o.optString("type", null)));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    result.items.add(item);
                }
                JSONArray order = data.getJSONArray("order");
                for (int i = 0; i < order.length(); i++) {
                    // The indexes are restored as saved, without being checked against the item
                    // count.
                    result.order.add(order.getInt(i));
                }
                result.currentIndex = data.getInt("currentIndex");
                // A loaded playlist becomes the known one for its id, so later expanders take its
                // folder and modes.
                remember(result);
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Needs the Playlist given to the constructor; with the no-argument constructor playlist
         * is null and this throws NullPointerException.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoaderState.SAVING;
            try {
                JSONObject out = new JSONObject();
                // The time of saving, which load reads back into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("name", playlist.name);
                out.put("source", playlist.source);
                out.put("folder", playlist.folder);
                out.put("description", playlist.description);
                out.put("author", playlist.author);
                out.put("artwork", playlist.artwork);
                out.put("category", playlist.category);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                if (playlist.playerState != null) {
                    out.put("playerState", playlist.playerState.name());
                }
                out.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("items", items);
                out.put("order", new JSONArray(playlist.order));
                // Checked once, after the JSON is built and before any file is opened, so a cancel
                // during the write does not stop it; after a cancel the state stays CANCELLED.
                if (isCancelled()) {
                    return;
                }
                // MODE_PRIVATE replaces any existing file with this name.
                try (OutputStream stream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
            // Reached only when the save succeeds; if it throws, the state stays SAVING.
            state = LoaderState.DONE;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /** The load ended without data and without an exception. */
        public boolean isFailed() {
            return failed;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }
    }
}
