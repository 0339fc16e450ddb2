package com.velrorio.raja_blmlih;

/**
 * Receives the tags of a file or asset from AssetMetadataTask or FileInfoTask, on the main thread.
 */
public interface TrackInfoCallback {
    /** info is null when the source has no tags or could not be read. */
    void onTrackInfo(TrackInfo info);
}
