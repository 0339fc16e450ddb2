/*
 * Passes loaded stream info for one item to Audio504969, and keeps the reported text for two error
 * codes.
 */
package com.velrorio.raja_blmlih;

final class Audio504969_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
  final Audio504969 screen;
  final AudioItem item;

  Audio504969_StreamInfoCallback(Audio504969 audio, AudioItem item) {
    this.screen = audio;
    this.item = item;
  }
  
  @Override
  public final void onLoaded(StreamInfo info) {
    this.screen.showTrackInfo(this.item, info);
  }
  
  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 keep the text; other codes are ignored.
    if (code == -3 || code == -1)
      this.screen.lastBadHtml = html; 
  }
}
