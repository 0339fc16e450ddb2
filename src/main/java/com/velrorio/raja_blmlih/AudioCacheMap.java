package com.velrorio.raja_blmlih;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache: one CacheItem per URL. AudioCacheSaver writes it with java.io serialization
 * and AudioCacheLoader reads it back; the listeners are not saved. The methods are synchronized
 * because the saver and the updater use a map on their own threads.
 */
public class AudioCacheMap implements Serializable {

    private static final long serialVersionUID = 1L;

    public interface DeleteListener {
        void onDeleted(String url, String path, boolean success);
    }

    /** Placeholder for "no map". */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public transient DeleteListener deleteListener;
    public transient CacheStateHolder.AudioCacheListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem itemFor(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public synchronized void setStatus(String url, CacheItem.CacheState status) {
        CacheItem item = itemFor(url);
        if (item.state == status) return;
        item.state = status;
        if (statusListener != null) statusListener.onStatusChanged(url, status);
    }

    public synchronized void setProgress(String url, int progress) {
        itemFor(url).progress = progress;
    }

    public synchronized void setDownloaded(String url, boolean complete) {
        itemFor(url).complete = complete;
    }

    /** The entry for url, or an empty one (not added) when url is not tracked. */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String url) {
        return items.containsKey(url);
    }

    /** The entry is fully downloaded; whether its file still exists is for the caller to check. */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.complete;
    }

    /**
     * Full path of the file of a tracked URL ("" while it has no file name), or of a bare file
     * name in the cache directory.
     */
    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        if (item == null) return new File(getDirectory(), key).getPath();
        if (item.fileName.length() == 0) return "";
        return new File(getDirectory(), item.fileName).getPath();
    }

    /**
     * Takes in the entries of other; they replace this map's, except that a complete entry is not
     * replaced by an incomplete one.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || !mine.complete || entry.getValue().complete)
                    items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    public synchronized CacheItem.CacheState getStatus(String url) {
        return getItem(url).state;
    }

    /**
     * Where the files go: "audio" in the app's cache directory, which Android hands every app
     * process as java.io.tmpdir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /** A new name on each call, so a new download never writes over a file an entry names. */
    public String generateFileName(String url) {
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) name = "audio";
        return System.currentTimeMillis() + "_" + name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Names the file of url; the file it named before, if any, is deleted. */
    public synchronized void setFileName(String url, String name) {
        CacheItem item = itemFor(url);
        String old = item.fileName;
        item.fileName = name;
        if (old.length() == 0 || old.equals(name)) return;
        File file = new File(getDirectory(), old);
        if (!file.exists()) return;
        boolean deleted = file.delete();
        if (deleteListener != null) deleteListener.onDeleted(url, file.getPath(), deleted);
    }

    /** Written under the lock, so the entries do not change while they are saved. */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
