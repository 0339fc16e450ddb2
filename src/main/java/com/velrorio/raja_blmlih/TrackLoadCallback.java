/*
 * Forwards loaded stream info and the item to audio.showTrackInfo; on error, keeps the html in
 * lastBadHtml only for response codes -3 and -1 and ignores the rest.
 */
package com.velrorio.raja_blmlih;

final class TrackLoadCallback implements MetadataFetchTask.LoadCallback {
    final Audio504966 audio;
    final AudioItem item;
    TrackLoadCallback(Audio504966 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onLoaded(StreamInfo info) {
        audio.showTrackInfo(item, info);
    }
    @Override
    public final void onError(String html, int responseCode) {
        if ((responseCode == -3) || (responseCode == -1)) {
            audio.lastBadHtml = html;
        }
    }
}
