/*
 * Reads one bundled asset's tags off the main thread: the caller opens the asset's descriptor, the
 * retriever reads that byte range, and readTags builds the result.
 */
package com.velrorio.raja_blmlih;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset, opened by the caller with getAssets().openFd(path).
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read; any others are ignored.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length limit reading to this asset's slice of the packed file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A retriever failure returns null instead of throwing.
            return null;
        } finally {
            try {
                // Runs after success or failure, so the retriever is always released.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
