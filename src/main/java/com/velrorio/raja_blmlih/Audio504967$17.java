package com.velrorio.raja_blmlih;

final class Audio504967$17 implements TrackInfoCallback
{
    final Audio504967 this$0;
    final AudioItem val$item;

    Audio504967$17(Audio504967 paramAudioService, AudioItem paramAudioItem)
    {
        this$0 = paramAudioService;
        val$item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$item.title;
        // With no track info, artist, album and year are blanked so values from an earlier item
        // are not shown. Title and description always come from the item.
        if (paramTrackInfo != null)
        {
            this$0.trackInfoArtist = paramTrackInfo.artist;
            this$0.trackInfoAlbum = paramTrackInfo.album;
            this$0.trackInfoYear = paramTrackInfo.year;
        }
        else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
