/*
 * Hands stream info loaded for the bound item to Audio504960.showTrackInfo; errors only keep the
 * returned text.
 */
package com.velrorio.raja_blmlih;

// Receives the stream info loaded for an item
final class Audio504960_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
    final AudioItem item;
    final Audio504960 audio;

    Audio504960_StreamInfoCallback(Audio504960 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onLoaded(final StreamInfo streamInfo) {
        audio.showTrackInfo(item, streamInfo);
    }
    @Override
    public final void onError(final String html, final int error) {
        // Codes -3 and -1 both store the text; any other code is ignored.
        switch (error) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
        }
    }
}
