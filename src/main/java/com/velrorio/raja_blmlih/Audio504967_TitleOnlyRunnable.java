package com.velrorio.raja_blmlih;

final class Audio504967_TitleOnlyRunnable
    implements Runnable
{
    final Audio504967 screen;
    final AudioItem item;

    Audio504967_TitleOnlyRunnable(Audio504967 audio504967, AudioItem audioItem)
    {
        screen = audio504967;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        // Same fields as the track-info callback, but artist, album and year are always blank, and
        // resetTrackInfoState runs before the fields are set.
        screen.removeDialog(3);
        screen.resetTrackInfoState();
        screen.prepareTrackInfoDialog();
        screen.trackInfoTitle = item.title;
        screen.trackInfoArtist = "";
        screen.trackInfoAlbum = "";
        screen.trackInfoYear = "";
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = item.description;
        screen.refreshTrackInfoViews();
        screen.showingTrackInfo = true;
        screen.showDialog(2);
    }
}
