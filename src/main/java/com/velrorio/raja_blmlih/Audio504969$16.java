package com.velrorio.raja_blmlih;

final class Audio504969$16 implements MetadataFetchTask.LoadCallback {
  final Audio504969 this$0;
  final AudioItem val$item;

  Audio504969$16(Audio504969 audio, AudioItem item) {
    this.this$0 = audio;
    this.val$item = item;
  }
  
  @Override
  public final void onLoaded(StreamInfo info) {
    this.this$0.showTrackInfo(this.val$item, info);
  }
  
  @Override
  public final void onError(String html, int code) {
    // Only codes -3 and -1 keep the html in lastBadHtml; other errors are dropped.
    if (code == -3 || code == -1)
      this.this$0.lastBadHtml = html; 
  }
}
