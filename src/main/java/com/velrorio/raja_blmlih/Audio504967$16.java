package com.velrorio.raja_blmlih;

final class Audio504967$16 implements MetadataFetchTask.LoadCallback
{
    final Audio504967 this$0;
    final AudioItem val$item;

    Audio504967$16(Audio504967 paramAudioService, AudioItem paramAudioItem)
    {
        this$0 = paramAudioService;
        val$item = paramAudioItem;
    }

    @Override
    public final void onError(String paramString, int paramInt)
    {
        // Only codes -3 and -1 record the string in lastBadHtml. All other codes are ignored.
        if ((paramInt != -3) && (paramInt != -1))
            return;
        this$0.lastBadHtml = paramString;
    }

    @Override
    public final void onLoaded(StreamInfo paramStreamInfo)
    {
        // Passes the loaded info along with the item captured at construction.
        this$0.showTrackInfo(val$item, paramStreamInfo);
    }
}
