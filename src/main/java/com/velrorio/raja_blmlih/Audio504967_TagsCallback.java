/*
 * Turns tag data for one audio item into the screen's track-info fields and shows dialog 2 after
 * removing dialog 3. The item always supplies the title and description; a null TrackInfo leaves
 * artist, album and year empty, and the stream-status text is always blank.
 */
package com.velrorio.raja_blmlih;

final class Audio504967_TagsCallback implements TrackInfoCallback
{
    final Audio504967 screen;
    final AudioItem item;

    Audio504967_TagsCallback(Audio504967 audio504967, AudioItem audioItem)
    {
        screen = audio504967;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo paramTrackInfo)
    {
        screen.removeDialog(3);
        screen.resetTrackInfoState();
        screen.trackInfoTitle = item.title;
        if (paramTrackInfo != null)
        {
            screen.trackInfoArtist = paramTrackInfo.artist;
            screen.trackInfoAlbum = paramTrackInfo.album;
            screen.trackInfoYear = paramTrackInfo.year;
        }
        else
        {
            screen.trackInfoArtist = "";
            screen.trackInfoAlbum = "";
            screen.trackInfoYear = "";
        }
        screen.trackInfoShoutcast = "";
        screen.trackInfoDescription = item.description;
        // The views are refreshed only after every field is set, so they never show a mix of old
        // and new values.
        screen.refreshTrackInfoViews();
        screen.showingTrackInfo = true;
        screen.prepareTrackInfoDialog();
        screen.showDialog(2);
    }
}
