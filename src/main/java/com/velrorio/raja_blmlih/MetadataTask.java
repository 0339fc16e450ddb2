package com.velrorio.raja_blmlih;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup: the stream status of a live stream (MetadataFetchTask) or the tags of an
 * asset or file (AssetMetadataTask, FileInfoTask). The result goes to the callback the task was
 * built with, from onPostExecute, so on the main thread. A cancelled task delivers nothing.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, Object> {

    final Object callback;

    MetadataTask(Object callback) {
        this.callback = callback;
    }

    /** Album, artist and year of the retriever's source, empty strings for missing tags. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_YEAR};
        String[] tags = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String tag = retriever.extractMetadata(keys[i]);
            tags[i] = tag != null ? tag : "";
        }
        return tags;
    }

    /**
     * Delivers the tags (album, artist, year; null when the source could not be read) of the
     * file tasks as a TrackInfo, or null when the source has none of album, artist and year.
     */
    @Override
    protected void onPostExecute(Object result) {
        String[] tags = (String[]) result;
        TrackInfo info = null;
        if (tags != null && (tags[0].length() > 0 || tags[1].length() > 0 || tags[2].length() > 0)) {
            info = new TrackInfo();
            info.album = tags[0];
            info.artist = tags[1];
            info.year = tags[2];
        }
        ((TrackInfoCallback) callback).onTrackInfo(info);
    }
}
