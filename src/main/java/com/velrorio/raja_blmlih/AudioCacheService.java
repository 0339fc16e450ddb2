/*
 * Keeps the per-URL state of an audio cache in an in-memory AudioCacheMap and drives downloads,
 * saves and loads by starting the FileDownloader, AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services with intents. Their results come back as local broadcasts to four
 * inner receivers, which update the map, the set of pending URLs and the active-download count,
 * then re-broadcast the events under this service's own actions. Every status change in the map
 * passes through statusListener, which stamps lastChangeTime; a confirmed save copies its start
 * time into lastSaveTime, and comparing the two decides whether a save is needed. A static
 * registry maps cache file names to maps, and a map is registered under a file name before a saver
 * is started for it. onCreate must run before any broadcast or download, because it creates
 * broadcastManager and the notification channel.
 */
package com.velrorio.raja_blmlih;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** @noinspection ResultOfMethodCallIgnored*/
public class AudioCacheService extends Service implements CacheStateHolder
{
    /**
     * Name of the cache file that cacheMap belongs to. An empty value means no file is chosen yet,
     * which makes switchToFile adopt the in-memory map instead of saving it first.
     */
    private String currentFile = "";
    /**
     * queuedFile, when non-empty, is loaded by the saver receiver once the pending save ends in
     * SAVED, CANCELLED or ERROR. pendingSaveFile names the save in flight; startSaver ignores a
     * new save of the same name until a saver broadcast for it resets this to "".
     */
    private String queuedFile = "", pendingSaveFile;
    /**
     * Name of the load in flight, used by loadFile to drop a repeat request and by the loader
     * receiver to match CANCELLED, FILE_NOT_FOUND and ERROR results; reset to "" when a result for
     * it arrives.
     */
    private String pendingLoadFile;

    /**
     * The receiver fields are created and registered once in onCreate, guarded by their null
     * checks, and unregistered and nulled in onDestroy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Built lazily and reused, so progress updates rewrite the same foreground notification
     * instead of building a new one each time.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Assigned in onCreate; every broadcast method and receiver registration goes through it, so
     * none of them can run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * URLs with a download started here or reported as downloading. Kept null rather than empty:
     * removePendingUrl drops the set when its last entry goes, and addPendingUrl recreates it.
     */
    private Set<String> pendingUrls;
    /**
     * Raised once per accepted downloadWithOptions call and lowered by finishDownload; when it
     * reaches zero the cache is saved and the foreground notification is removed.
     */
    private int activeDownloads;
    /**
     * When non-null, statusListener forwards each status change to it after the local broadcast
     * has been sent.
     */
    private CacheStateHolder.AudioCacheListener listener;
    /**
     * Wall-clock milliseconds of the last status change and the start of the last confirmed save.
     * Their order is the dirty flag.
     */
    private long lastChangeTime, lastSaveTime;
    /**
     * Start time of the save in flight, copied into lastSaveTime only when SAVED arrives for that
     * file. Example: save starts at 1000, a status changes at 1500, SAVED arrives; lastSaveTime
     * becomes 1000, so the 1500 change still counts as unsaved.
     */
    private long pendingSaveTime;

    /**
     * Shared by every instance of the service and created on first registration. ConcurrentHashMap
     * accepts no null keys or values, which is why registerCacheMap removes the entry instead of
     * storing a null map.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Used for downloads tagged with a cache file other than the current one: hands the finished
     * download to AudioCacheUpdater so that file records it. Any null or empty argument drops the
     * request silently. The downloader broadcast's extras are copied first and the three explicit
     * extras written afterwards, so those keys always hold the values given here.
     */
    private void scheduleSetDownloaded(String filename, String key, String downloadedPath, Intent downloaderIntent) {
        if(filename == null || filename.isEmpty() ) return;
        if(key == null || key.isEmpty() ) return;
        if(downloadedPath == null || downloadedPath.isEmpty() ) return;

        Intent intent = new Intent("com.velrorio.raja_blmlih.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if(downloaderIntent != null) intent.putExtras(downloaderIntent.getExtras());
        intent.putExtra("com.velrorio.raja_blmlih.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.velrorio.raja_blmlih.extra.KEY", key);
        intent.putExtra("com.velrorio.raja_blmlih.extra.PATH", downloadedPath);
        // Started as a foreground service, so the updater is expected to post its own
        // notification.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Given to every AudioCacheMap this service adopts, so deletions performed by the map turn
     * into DELETED broadcasts, or ERROR broadcasts with a message naming the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public final void onDeleted(String url, String path, boolean success)
        {
            if(success)
                broadcastDeleted(url, path);
            else
                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Default map until onCreate checks it; onCreate replaces it when it is null or
     * AudioCacheMap.EMPTY and attaches statusListener.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Attached as statusListener to each map the service adopts. The timestamp is taken before
     * anything else, so every change, even one with no outside listener, marks the cache dirty for
     * isDirty.
     */
    private CacheStateHolder.AudioCacheListener statusListener = new CacheStateHolder.AudioCacheListener()
    {
        @Override
        public final void onStatusChanged(String filename, CacheItem.CacheState status)
        {
            lastChangeTime = System.currentTimeMillis();

            AudioCacheService.this.broadcastStatus(status, filename);

            if(listener != null)
            {
                listener.onStatusChanged(filename, status);
            }
        }
    };

    /* BROADCASTS */

    final void broadcastDownloaded(String url, String filename)
    {
        // Each broadcast method builds a fresh intent carrying CATEGORY_DEFAULT and sends it
        // through LocalBroadcastManager, so it reaches only receivers registered in this app's
        // process.
        Intent intent = new Intent();
        intent.setAction("com.velrorio.raja_blmlih.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", url);
        intent.putExtra("com.velrorio.raja_blmlih.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String url, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.velrorio.raja_blmlih.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", url);
        intent.putExtra("com.velrorio.raja_blmlih.extra.TO_PATH", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastStatus(CacheItem.CacheState status, String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.velrorio.raja_blmlih.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name, so a receiver can turn it back with
        // CacheItem.CacheState.valueOf.
        intent.putExtra("com.velrorio.raja_blmlih.extra.STATUS", status.name());
        intent.putExtra("com.velrorio.raja_blmlih.extra.FILE", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.velrorio.raja_blmlih.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velrorio.raja_blmlih.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.velrorio.raja_blmlih.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Generic error with an empty FILE extra and no ERROR_MESSAGE, used when no URL or message
        // is at hand; broadcastErrorFor is the variant that carries both.
        intent.putExtra("com.velrorio.raja_blmlih.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.velrorio.raja_blmlih.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velrorio.raja_blmlih.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String url, String error)
    {
        Intent intent = new Intent();
        intent.setAction("com.velrorio.raja_blmlih.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.velrorio.raja_blmlih.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.velrorio.raja_blmlih.extra.FILE", url);
        broadcastManager.sendBroadcast(intent);
    }

    /* MAP */

    public final void setStatus(String url, CacheItem.CacheState state)
    {
        // The map accessors check for null because onDestroy clears cacheMap, and a bound client
        // may call in after that.
        if(cacheMap != null)
            cacheMap.setStatus(url, state);
    }

    public final void setProgress2(String url, int progress)
    {
        if(cacheMap != null)
            cacheMap.setProgress(url, progress);
    }

    public final void setComplete(String url, boolean complete)
    {
        if(cacheMap != null)
            cacheMap.setDownloaded(url, complete);
    }

    public final CacheItem getItem(String url)
    {
        if(cacheMap != null) return cacheMap.getItem(url);
        // Returns the shared empty item rather than null, so callers can read fields without a
        // null check.
        return CacheItem.empty();
    }

    public final boolean isTracked(String url)
    {
        if(cacheMap != null)
            return cacheMap.contains(url);
        // With no map nothing counts as tracked, cached or located, so the fallbacks are false,
        // false and "".
        return false;
    }

    public final boolean isInCache(String url)
    {
        if(cacheMap != null)
            return cacheMap.isCached(url);
        return false;
    }

    public final String getCachePath(String url)
    {
        if(cacheMap != null)
            return cacheMap.getPath(url);
        return "";
    }

    public static void registerCacheMap(String cacheName, AudioCacheMap cacheMap)
    {
        // A null or empty name is ignored; a null map removes the name's entry instead of storing
        // it.
        if(cacheName == null || cacheName.length() <= 0) return;
        if(cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();

        if(cacheMaps != null)
        {
            if(cacheMap != null)
                cacheMaps.put(cacheName, cacheMap);
            else cacheMaps.remove(cacheName);
        }
    }

    public static AudioCacheMap getCacheMap(String cacheName)
    {
        // Returns null for a bad name, before any registration, or when nothing is stored under
        // the name.
        if(cacheName == null || cacheName.length() <= 0 || cacheMaps == null) return null;
        return cacheMaps.get(cacheName);
    }

    /* CACHE */

    private boolean isDirty()
    {
        // Example: a change at 2000 after a save that started at 1500 gives true; once a save that
        // started at 2500 is confirmed it gives false. Both times start at 0, so a fresh service
        // is clean until its first status change.
        return lastChangeTime > lastSaveTime;
    }

    private void saveIfChanged()
    {
        // Only the current file is saved; if currentFile is empty, startSaver returns without
        // doing anything.
        if(isDirty())
        {
            long timeStamp = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    private void saveCache(String filename)
    {
        // Unconditional save of the current map under the given name, also subject to startSaver's
        // checks.
        startSaver(filename, cacheMap);
    }

    /**
     * Keeps the text after the last separator: "/data/x/a.mp3" gives "a.mp3", "C:\x\b.mp3" gives
     * "b.mp3". A backslash is searched only when no forward slash exists; a string with neither is
     * returned as is, and null gives "".
     */
    private static String fileNameOf(String path)
    {
        if(path == null) return "";

        // Remove path
        int slash = path.lastIndexOf('/');
        if(slash < 0) slash = path.lastIndexOf('\\');
        if(slash >= 0)
            return path.substring(slash+1);
        else return path;
    }

    /**
     * Records "notfound_" plus the file name as true in the private "AudioCacheService"
     * preferences; loadAndMerge reads that key and skips such names. apply writes in the
     * background, so the call returns before the value reaches disk.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if(prefs == null) return;

        android.content.SharedPreferences.Editor editor = prefs.edit();
        if(editor == null) return;

        String preferenceName = "notfound_"+filename;

        editor.putBoolean(preferenceName, true);

        // Save preferences
        editor.apply();
    }

    /**
     * Refuses an empty name, a null map, or the name of the save already in flight. The map is
     * registered under the name before the saver starts, and pendingSaveTime is taken at request
     * time, so a confirmed save covers only changes made before this moment.
     */
    private void startSaver(String filename, AudioCacheMap map)
    {
        if(filename == null || filename.length() <= 0) return;
        if(map == null) return;
        if(filename.equals(pendingSaveFile)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCacheMap(filename, map);
        intent.putExtra("com.velrorio.raja_blmlih.extra.FILENAME", filename);
        pendingSaveFile = filename;
        pendingSaveTime = System.currentTimeMillis();
        // Started as a foreground service, so the saver is expected to post its own notification.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Ignores an empty name or the load already in flight, then starts the loader as a plain
     * service. If the name was the queued one, the queue is cleared because this call covers it.
     */
    final void loadFile(String filename)
    {
        if(filename == null || filename.length() <= 0) return;
        if(filename.equals(pendingLoadFile)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.velrorio.raja_blmlih.extra.FILENAME", filename);
        pendingLoadFile = filename;
        startService(intent);

        if(filename.equals(queuedFile))
            queuedFile = "";
    }

    /**
     * Runs when a merge-and-delete load reports LOADED. The current file is refused. The map
     * registered under the name gets this service's listeners, the current map is merged into it,
     * and it becomes cacheMap under currentFile's name. The file is then deleted, flagged as not
     * found, and removed from the registry. Returns true only when a registered map was found.
     */
    private boolean mergeAndDeleteCache(String filename)
    {
        if(filename == null || filename.length() <= 0) return false;
        if(filename.equals(currentFile)) return false;
        AudioCacheMap mergeMap = getCacheMap(filename);
        if(mergeMap == null) return false;

        if(mergeMap != null)
        {
            mergeMap.deleteListener = mapListener;
            mergeMap.statusListener = statusListener;
            // The merge is skipped when both references are the same map, since that would merge a
            // map into itself.
            if(mergeMap != cacheMap && cacheMap != null) mergeMap.merge(cacheMap);
            cacheMap = mergeMap;
            registerCacheMap(currentFile, cacheMap);
        }

        // Delete file
        File file = getFileStreamPath(filename);
        // getFileStreamPath resolves the name inside the app's private files directory, so this is
        // the on-disk copy of that cache file.
        final String path = file.getAbsolutePath();
        if(file.exists())
        {
            // Deletion runs through FileDeleteTask with an empty callback, so a failed delete is
            // not reported; the not-found flag below keeps the name out of later loadAndMerge
            // calls either way.
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleted(boolean deleted)
                {
                }
            });

            task.execute(path);
        }

        // Mark as deleted
        markNotFound(this, filename);
        if(filename != null && filename.length() > 0)
        {
            if(cacheMaps != null)
                cacheMaps.remove(filename);
        }

        return true;

    }

    /**
     * Starts a load that merges another cache file into the current one and then deletes it. Names
     * flagged by markNotFound and the current file are skipped. Unlike loadFile, pendingLoadFile
     * is not set, so this load neither blocks nor is blocked by a normal load.
     */
    public final void loadAndMerge(String filename)
    {
        if(filename.length() <= 0) return;

        boolean notFound = false;
        if(filename.length() > 0)
        {
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if(prefs != null)
            {
                String preferenceName = "notfound_" + filename;
                notFound = prefs.getBoolean(preferenceName, false);
            }
        }
        if(notFound) return;
        if(filename.equals(currentFile)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.velrorio.raja_blmlih.extra.FILENAME", filename);
        // This flag makes the loader receiver send the result to mergeAndDeleteCache instead of
        // treating it as a switch of the current file.
        intent.putExtra("com.velrorio.raja_blmlih.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /* CURRENT FILE */

    final boolean isPending(String url)
    {
        // False when the set is null, which happens whenever no URL is pending.
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Does nothing for an empty name or the file already current. When no file is current yet, the
     * in-memory map goes straight into setCurrentFile with merging on. Otherwise the current map
     * is registered and saved under its old name before the switch. With no map at all, the switch
     * happens without a save.
     */
    public final void switchToFile(String filename)
    {
        if(filename.length() <= 0) return;

        if(cacheMap != null)
        {
            if(filename.equals(currentFile)) return;

            // No current file: keep the current cache in the new one
            if(currentFile == null || currentFile.length() <= 0)
            {
                setCurrentFile(filename, true);
                return;
            }

            // Save the current cache before switching
            registerCacheMap(currentFile, cacheMap);
            saveCache(currentFile);
        }

        setCurrentFile(filename, false);
    }

    /**
     * With a map already registered under the name, that map takes this service's listeners,
     * becomes cacheMap, and absorbs the previous map when informNotLoaded is set. Without one, a
     * new empty map with the listeners is registered and a load is started. currentFile is updated
     * last, on both paths.
     */
    private void setCurrentFile(String filename, boolean informNotLoaded)
    {
        // Check preloaded cache
        AudioCacheMap map = getCacheMap(filename);

        // No cache map?
        if(map == null)
        {
            // Create one
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);

            // Load it
            loadFile(filename);
        }
        else
        {
            // New cache map!
            map.deleteListener = mapListener;
            map.statusListener = statusListener;

            // Add current cache into the new cache if there is any
            if(informNotLoaded && cacheMap != null && map != cacheMap)
            {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }

        currentFile = filename;
    }

    private NotificationCompat.Builder getNotificationBuilder()
    {
        if(notificationBuilder == null)
        {
            // The channel id "audio_cache" matches the channel that onCreate creates on Android O
            // and later.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
            this.notificationBuilder = builder;
        }

        return notificationBuilder;
    }

    private void addPendingUrl(String url)
    {
        if(pendingUrls == null) pendingUrls = new ArraySet<>();
        pendingUrls.add(url);
    }

    private void removePendingUrl(String url)
    {
        if(pendingUrls != null)
        {
            pendingUrls.remove(url);
            // An emptied set goes back to null, which is what isPending and addPendingUrl expect.
            if(pendingUrls.isEmpty()) pendingUrls = null;
        }
    }

    /**
     * Counts one finished download. The clamp keeps the count at zero when more finishes than
     * starts arrive, for example when a DOWNLOADING broadcast marked a URL pending without a
     * matching start here. At zero, unsaved changes are saved and the notification is removed by
     * stopForeground(true).
     */
    private void finishDownload()
    {
        activeDownloads--;
        if(activeDownloads <= 0)
        {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /* SERVICE */

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind call; the generic parameter lets clients get this service
        // instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O, so earlier versions skip this block and
        // the builder's channel id is not used.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Keeps a map given in the field initializer and replaces only a null or EMPTY one; either
        // way statusListener is attached next, so status changes mark the cache dirty.
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(mapListener);

        cacheMap.statusListener = statusListener;

        if(downloaderReceiver == null)
        {
            // These actions come from FileDownloader; the same receiver handles downloads tagged
            // with the current file and with other cache files.
            IntentFilter downloadedFilter = new IntentFilter("com.velrorio.raja_blmlih.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.velrorio.raja_blmlih.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.velrorio.raja_blmlih.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.velrorio.raja_blmlih.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.velrorio.raja_blmlih.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
        }

        if(saverReceiver == null)
        {
            IntentFilter savedFilter = new IntentFilter("com.velrorio.raja_blmlih.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.velrorio.raja_blmlih.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.velrorio.raja_blmlih.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, savedFilter);
                // Reset when the receiver is registered, so startSaver's same-name check starts
                // with no save in flight.
                pendingSaveFile = "";
            }
        }

        if(loaderReceiver == null)
        {
            IntentFilter loadedFilter = new IntentFilter("com.velrorio.raja_blmlih.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.velrorio.raja_blmlih.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.velrorio.raja_blmlih.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.velrorio.raja_blmlih.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loadedFilter);
                // Reset for the same reason, so the first loadFile is not taken for a repeat.
                pendingLoadFile = "";
            }
        }

        if(updaterReceiver == null)
        {
            IntentFilter updatedFilter = new IntentFilter("com.velrorio.raja_blmlih.AudioCacheUpdater.broadcast.SAVED");
            updatedFilter.addAction("com.velrorio.raja_blmlih.AudioCacheUpdater.broadcast.CANCELLED");
            updatedFilter.addAction("com.velrorio.raja_blmlih.AudioCacheUpdater.broadcast.ERROR");
            updatedFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, updatedFilter);
        }
    }

    @Override
    public void onDestroy()
    {
        if(downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if(saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }

        if(loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }

        if(updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the receivers are unregistered, so this instance will not see the SAVED
        // confirmation of this last save.
        saveIfChanged();

        if(cacheMap != null)
        {
            // The map may still sit in the static registry, so its listeners are cleared to stop
            // it calling back into a destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action; START_NOT_STICKY keeps the system from restarting the service
        // on its own after it is killed.
        String action = intent.getAction();

        if(action.equals("com.velrorio.raja_blmlih.AudioCache.action.START"))
        {
        }
        else if(action.equals("com.velrorio.raja_blmlih.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FILENAME");
            // An intent without a file name saves the current file when there is one; with
            // neither, filename stays null or empty and startSaver ignores it.
            if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            boolean onlyIfChanged = intent.getBooleanExtra("com.velrorio.raja_blmlih.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save happens only when a status changed after the last
            // confirmed save started.
            if(!onlyIfChanged || isDirty())
                saveCache(filename);
        }
        else if(action.equals("com.velrorio.raja_blmlih.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadFile ignores a name that is still null or empty.
            if((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
                filename = currentFile;

            loadFile(filename);
        }
        else if(action.equals("com.velrorio.raja_blmlih.AudioCache.action.SET_ITEM"))
        {
        }
        else if(action.equals("com.velrorio.raja_blmlih.AudioCache.action.DOWNLOAD"))
        {
            String url = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.velrorio.raja_blmlih.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", false);
            // Optional intent that the completion handlers send when AUTOPLAY is set.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY_INTENT");
            downloadWithOptions(url, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.velrorio.raja_blmlih.AudioCache.action.DELETE"))
        {
            String url = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FROM_URI");
            deleteCached(url);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes Android call onRebind, rather than onBind, when a client binds
        // again.
        return true;
    }

    /* ACTION */

    public final boolean download(String url)
    {
        return downloadWithOptions(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, already cached on disk, or handed to
     * FileDownloader, and false otherwise. The counter is raised and the service goes foreground
     * before any check, so each early exit calls finishDownload; the queued path leaves the count
     * raised until a completion, cancel or error broadcast lowers it.
     */
    public final boolean downloadWithOptions(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // Already launched a download?
        if(isPending(url)) return true;

        // Show progress on notification
        Notification notification = getNotificationBuilder()
            .setContentText("")
            .build();

        // Add active download
        activeDownloads++;

        // Show the notification
        startForeground(R.id.audio_download_notification, notification);

        // Do we have cache map?
        if(cacheMap != null && url != null && url.length() > 0)
        {
            // Check cache if not overwriting
            if(!overwrite && cacheMap.isCached(url))
            {
                // A cache entry alone is not trusted: the file must still exist on disk, or the
                // code falls through to a new download.
                String filename = cacheMap.getPath(url);

                // Check if file now exists
                if(new File(filename).exists())
                {
                    // Sets READY and reports ALREADY_IN_CACHE instead of downloading;
                    // finishDownload then undoes the count raised above.
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velrorio.raja_blmlih.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", url);
                    broadcast.putExtra("com.velrorio.raja_blmlih.extra.TO_PATH", filename);
                    broadcastManager.sendBroadcast(broadcast);
                    finishDownload();
                    return true;
                }
            }

            // Check preference for loading
            if(CachePreferences.isCacheEnabled())
            {
                // We can download
                cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                // mkdirs creates the cache directory and any missing parents; its result is
                // ignored, so a directory that already exists is fine.
                new File(cacheMap.getDirectory()).mkdirs();
                String filename = cacheMap.generateFileName(url);
                cacheMap.setFileName(url, filename);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", url);
                downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.TO_PATH", cacheMap.getPath(url));
                downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file; the downloader receiver compares
                // this tag with currentFile to decide whether the result is applied here or sent
                // to AudioCacheUpdater.
                downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.TIMESTAMP", System.currentTimeMillis());

                if(autoplayIntent != null) downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY_INTENT", autoplayIntent);
                // The downloader is always told not to overwrite, whatever value the caller
                // passed; that flag only decided whether the cache check above ran.
                downloadIntent.putExtra("com.velrorio.raja_blmlih.extra.OVERWRITE", false);

                // Bad mime types
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.velrorio.raja_blmlih.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                startService(downloadIntent);

                // Marked pending only after the downloader is started, so a second request for the
                // URL returns early at isPending.
                addPendingUrl(url);
                return true;
            }
        }

        // Reached with a null map, an empty URL, or caching disabled; undoes the count raised
        // above.
        finishDownload();
        return false;
    }

    /**
     * Returns true when the URL is recorded as cached: the file is deleted asynchronously, or,
     * when missing, the entry is reset right away. Returns false when caching is off, there is no
     * map, or the URL is not cached. With an empty path it returns true and changes nothing.
     */
    public final boolean deleteCached(final String url)
    {

        // Do we have cache map?
        if(cacheMap != null && url != null && url.length() > 0 && CachePreferences.isCacheEnabled())
        {
            // Can we delete?
            if(cacheMap.isCached(url))
            {
                final String path = cacheMap.getPath(url);
                if(path != null && path.length() > 0)
                {
                    // Can delete
                    if(new File(path).exists())
                    {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onDeleted(boolean deleted)
                            {
                                // On success the entry is marked not downloaded and READY before
                                // DELETED is sent; on failure the entry keeps its state and an
                                // error naming the path is sent.
                                if(deleted)
                                {
                                    cacheMap.setDownloaded(url, false);
                                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                                    broadcastDeleted(url, path);
                                }
                                else broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                            }
                        });

                        task.execute(path);
                        return true;
                    }

                    // No file to delete
                    cacheMap.setDownloaded(url, false);
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The state is not changed here; it changes
     * when FileDownloader answers with CANCELLED.
     */
    public final void cancelDownload(String url)
    {
        // Do we have cache map?
        if(cacheMap != null && url != null && url.length() > 0)
        {
            // Check state
            CacheItem.CacheState state = cacheMap.getStatus(url);
            if(state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) return;

            Intent intent = new Intent("com.velrorio.raja_blmlih.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", url);
            intent.putExtra("com.velrorio.raja_blmlih.extra.TIMESTAMP", System.currentTimeMillis());
            // The current file goes along as AUDIO_CACHE_FILENAME, matching the tag that
            // downloadWithOptions sets.
            intent.putExtra("com.velrorio.raja_blmlih.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Handles loader results. A merge-and-delete load goes to mergeAndDeleteCache; a normal load
     * is applied only if its file is still current. Other results count only for pendingLoadFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.velrorio.raja_blmlih.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FILENAME");
                if(filename == null || filename.length() <= 0) return;

                boolean mergeAndDelete = intent.getBooleanExtra("com.velrorio.raja_blmlih.extra.MERGE_AND_DELETE", false);
                if(mergeAndDelete)
                {
                    if(mergeAndDeleteCache(filename))
                    {
                        // A successful merge counts as an unsaved change, so the merged entries
                        // are written out on the next conditional save.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                    return;
                }

                // Check if still the right file
                if(filename.equals(currentFile))
                {
                    // Merging is requested, so entries recorded while the file loaded are merged
                    // into the loaded map.
                    setCurrentFile(filename, true);

                    // Queued load?
                    if(filename.equals(queuedFile))
                        queuedFile = "";

                    // Counted as a change so the merged result is saved later even if no status
                    // changes.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);

                    // Done loading
                    pendingLoadFile = "";
                }
            }
            else if("com.velrorio.raja_blmlih.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                // Cancelled
                String filename = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FILENAME");

                // Must be pendingLoadFile
                if(filename != null && filename.equals(pendingLoadFile))
                {
                    broadcastCancelled(filename);

                    // Done loading
                    pendingLoadFile = "";
                }
            }
            else if("com.velrorio.raja_blmlih.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                // File not found
                String filename = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velrorio.raja_blmlih.extra.MERGE_AND_DELETE", false);

                // Not an error?
                if(mergeAndDelete)
                {
                    // Mark as not found
                    markNotFound(AudioCacheService.this, filename);
                    return;
                }

                // Must be pendingLoadFile
                if(filename != null && filename.equals(pendingLoadFile))
                {
                    // Broadcast as an error
                    broadcastError();

                    // Done loading
                    pendingLoadFile = "";
                }
            }
            else if("com.velrorio.raja_blmlih.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                // Error
                String filename = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.velrorio.raja_blmlih.extra.MERGE_AND_DELETE", false);

                // Not an error?
                if(mergeAndDelete) return;

                // Must be pendingLoadFile
                if(filename != null && filename.equals(pendingLoadFile))
                {
                    // Broadcast as an error
                    broadcastError();

                    // Done loading
                    pendingLoadFile = "";
                }
            }
        }
    }

    /**
     * Handles saver results for the save in flight; broadcasts for other names are ignored. Each
     * outcome clears pendingSaveFile and starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.velrorio.raja_blmlih.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FILENAME");

                // Must be pendingSaveFile
                if(filename != null && filename.equals(pendingSaveFile))
                {
                    // Only a confirmed save advances lastSaveTime, and it uses the save's start
                    // time, not the time of this broadcast.
                    lastSaveTime = pendingSaveTime;

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.velrorio.raja_blmlih.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.velrorio.raja_blmlih.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);

                    // Done saving
                    pendingSaveFile = "";

                    // Queued load?
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if("com.velrorio.raja_blmlih.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                // Cancelled
                String filename = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FILENAME");

                // Must be pendingSaveFile
                if(filename != null && filename.equals(pendingSaveFile))
                {
                    broadcastCancelled(filename);

                    // Done saving
                    pendingSaveFile = "";

                    // Queued load?
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if("com.velrorio.raja_blmlih.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                // Error
                String filename = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FILENAME");

                // Must be pendingSaveFile
                if(filename != null && filename.equals(pendingSaveFile))
                {
                    broadcastError();

                    // Cleared on error as well, so a later save of the same file is not refused as
                    // a repeat.
                    pendingSaveFile = "";

                    // Queued load?
                    if(queuedFile != null && queuedFile.length() > 0)
                    {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded in other cache files; the URL comes
     * in the KEY extra.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.velrorio.raja_blmlih.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                // Updated entry
                String url = intent.getStringExtra("com.velrorio.raja_blmlih.extra.KEY");

                // May be no more
                if(url == null || url.length() <= 0) return;

                String downloadedFile = intent.getStringExtra("com.velrorio.raja_blmlih.extra.PATH");

                // Autoplay
                boolean autoplay = intent.getBooleanExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", false);
                // Autoplay fires before the pending check, so it runs even for URLs this service
                // did not mark as pending. A cancelled PendingIntent is ignored.
                if(autoplay)
                {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY_INTENT");
                    if(autoplayIntent != null)
                    {
                        try
                        {
                            autoplayIntent.send();
                        }
                        catch(PendingIntent.CanceledException e)
                        {
                        }
                    }
                }

                // Is pending?
                if(isPending(url))
                {
                    // Download finished
                    removePendingUrl(url);
                    broadcastDownloaded(url, downloadedFile);
                    finishDownload();
                }
                else
                {
                    broadcastDownloaded(url, downloadedFile);
                }
            }
            else if("com.velrorio.raja_blmlih.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.velrorio.raja_blmlih.extra.KEY");

                // May be no more
                if(url == null || url.length() <= 0) return;

                // Cancel and error only release a URL that is pending here; no status or broadcast
                // is produced for them.
                if(isPending(url))
                {
                    // Not pending anymore
                    removePendingUrl(url);
                    finishDownload();
                }
            }
            else if("com.velrorio.raja_blmlih.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.velrorio.raja_blmlih.extra.KEY");

                // May be no more
                if(url == null || url.length() <= 0) return;

                if(isPending(url))
                {
                    // Not pending anymore
                    removePendingUrl(url);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Handles FileDownloader broadcasts. A result tagged with the current cache file, or for a URL
     * the current map tracks, updates cacheMap; DOWNLOADED results tagged with another file are
     * also passed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean fromCurrentFile = false;
            String cacheFile = intent.getStringExtra("com.velrorio.raja_blmlih.extra.AUDIO_CACHE_FILENAME");
            // A null or missing tag never counts as the current file, so such results depend on
            // the map containing the URL.
            if(cacheFile != null && cacheFile.equals(currentFile)) fromCurrentFile = true;

            if("com.velrorio.raja_blmlih.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String url = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FROM_URI");

                // Must have url
                if(url == null || url.length() <= 0) return;

                // May be no more
                if(!fromCurrentFile && !cacheMap.contains(url)) return;

                String filename = intent.getStringExtra("com.velrorio.raja_blmlih.extra.TO_PATH");

                // Broadcast downloading
                cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                // Marks the URL pending even when the download was not started here, so its
                // completion also lowers the active count.
                addPendingUrl(url);

                Intent broadcast = new Intent();
                broadcast.setAction("com.velrorio.raja_blmlih.AudioCache.broadcast.DOWNLOADING");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.velrorio.raja_blmlih.extra.FROM_URI", url);
                broadcast.putExtra("com.velrorio.raja_blmlih.extra.TO_PATH", filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            else if("com.velrorio.raja_blmlih.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                // Set cache to downloaded
                String url = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FROM_URI");

                if(url != null && url.length() > 0)
                {
                    // May be no more
                    if(fromCurrentFile || cacheMap.contains(url))
                    {
                        String filename = intent.getStringExtra("com.velrorio.raja_blmlih.extra.TO_PATH");

                        // Marked downloaded before the DOWNLOADED status, so listeners reacting to
                        // the status see the finished flag.
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        // Autoplay
                        boolean autoplay = intent.getBooleanExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY", false);
                        if(autoplay)
                        {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.velrorio.raja_blmlih.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null)
                            {
                                try
                                {
                                    autoplayIntent.send();
                                }
                                catch(PendingIntent.CanceledException e)
                                {
                                }
                            }
                        }

                        // Read before removePendingUrl, which would make isPending false. A
                        // current-file result finishes even when the URL was not pending here.
                        boolean finish = fromCurrentFile || isPending(url);
                        removePendingUrl(url);

                        broadcastDownloaded(url, filename);

                        if(finish) finishDownload();
                    }

                    // Runs whether or not the current map tracks the URL, so the tagged cache file
                    // learns of the download either way.
                    if(!fromCurrentFile)
                    {
                        String filename = intent.getStringExtra("com.velrorio.raja_blmlih.extra.TO_PATH");
                        scheduleSetDownloaded(cacheFile, url, filename, intent);
                    }
                }
            }
            else if("com.velrorio.raja_blmlih.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                // Progress
                String url = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FROM_URI");

                // May be no more
                if(url == null || url.length() <= 0) return;
                if(!fromCurrentFile && !cacheMap.contains(url)) return;

                long position = intent.getLongExtra("com.velrorio.raja_blmlih.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.velrorio.raja_blmlih.extra.TOTAL_BYTES", 0);
                String filename = intent.getStringExtra("com.velrorio.raja_blmlih.extra.TO_PATH");
                // Only the last path segment appears in the notification text.
                String name = filename != null ? fileNameOf(filename) : "";

                // The byte counts are cast to int for setProgress. When TOTAL_BYTES is missing
                // both values are 0, and setProgress(0, 0, false) shows no bar.
                Notification notification = getNotificationBuilder()
                    .setContentText(name)
                    .setProgress((int)total, (int)position, false)
                    .build();

                // Uses the same id as startForeground, so it updates the existing foreground
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);

            }
            else if("com.velrorio.raja_blmlih.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String url = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FROM_URI");
                if(url != null && url.length() > 0)
                {
                    // May be no more
                    if(fromCurrentFile || cacheMap.contains(url))
                    {
                        // The CANCELLED status is set before the count is lowered, so a save
                        // triggered by finishDownload includes it.
                        cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);

                        if(fromCurrentFile || isPending(url))
                        {
                            removePendingUrl(url);
                            finishDownload();
                        }
                    }
                }
            }
            else if("com.velrorio.raja_blmlih.FileDownloader.broadcast.ERROR".equals(action))
            {
                String url = intent.getStringExtra("com.velrorio.raja_blmlih.extra.FROM_URI");
                if(url != null && url.length() > 0)
                {
                    // May be no more
                    if(fromCurrentFile || cacheMap.contains(url))
                    {
                        cacheMap.setStatus(url, CacheItem.CacheState.ERROR);

                        String error = intent.getStringExtra("com.velrorio.raja_blmlih.extra.ERROR_MESSAGE");
                        if(error != null && error.length() > 0)
                        {
                            // A non-empty ERROR_MESSAGE is forwarded with its URL; otherwise the
                            // generic error with an empty FILE is sent.
                            broadcastErrorFor(url, error);
                        }
                        else broadcastError();

                        if(fromCurrentFile || isPending(url))
                        {
                            removePendingUrl(url);
                            finishDownload();
                        }
                    }
                }
            }
        }
    }
}
