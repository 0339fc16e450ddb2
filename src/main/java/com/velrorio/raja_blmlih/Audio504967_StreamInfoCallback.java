/*
 * Forwards a stream-metadata fetch for one audio item to its screen: a loaded result goes to
 * showTrackInfo with that item, and an error with code -3 or -1 stores its string in the screen's
 * lastBadHtml, while any other code is ignored.
 */
package com.velrorio.raja_blmlih;

final class Audio504967_StreamInfoCallback implements MetadataFetchTask.LoadCallback
{
    final Audio504967 screen;
    final AudioItem item;

    Audio504967_StreamInfoCallback(Audio504967 audio504967, AudioItem audioItem)
    {
        screen = audio504967;
        item = audioItem;
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        if ((paramInt != -3) && (paramInt != -1))
            return;
        screen.lastBadHtml = paramString;
    }

    @Override
    public final void onLoaded(StreamInfo paramStreamInfo)
    {
        screen.showTrackInfo(item, paramStreamInfo);
    }
}
