package com.velrorio.raja_blmlih;

final
class AudioItemListener implements com.velrorio.raja_blmlih.MetadataFetchTask.LoadCallback {
final com.velrorio.raja_blmlih.Audio504959 owner;
final com.velrorio.raja_blmlih.AudioItem item;

AudioItemListener(com.velrorio.raja_blmlih.Audio504959 owner,
                  com.velrorio.raja_blmlih.AudioItem item) {
    this.owner = owner;
    this.item = item;
}

/**
 * Hands the stream details to the owner, which shows them in the track info dialog.
 */
@Override
public final void onLoaded(com.velrorio.raja_blmlih.StreamInfo result) {
    owner.showTrackInfo(item, result);
}

@Override
public final void onError(String html, int reason) {
    // Only reasons -3 and -1 keep the returned HTML on the owner; any other reason is ignored.
    switch(reason) {
        case -3: case -1:
            owner.lastBadHtml = html;
            break;
    }
}
}
