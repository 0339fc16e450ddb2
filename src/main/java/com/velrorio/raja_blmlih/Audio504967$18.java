package com.velrorio.raja_blmlih;

final class Audio504967$18
    implements Runnable
{
    final Audio504967 this$0;
    final AudioItem val$item;

    Audio504967$18(Audio504967 paramAudioService, AudioItem paramAudioItem)
    {
        this$0 = paramAudioService;
        val$item = paramAudioItem;
    }

    @Override
    public final void run()
    {
        // Same fields as the track-info callback, but artist, album and year are always blank, and
        // access$5500 runs before the fields are set.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
