package com.velrorio.raja_blmlih;

final class Audio504970$17 implements TrackInfoCallback {

	final Audio504970 this$0;
	final AudioItem val$a;
	
	Audio504970$17(Audio504970 audio504970, AudioItem audioitem)
	{
		this$0 = audio504970;
		val$a = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
        this$0.stopBlinking();
        
        this$0.trackInfoTitle = val$a.title;
        // A null trackinfo still shows the dialog, with artist, album and year blank rather than
        // values left from an earlier track.
        if (trackinfo != null)
        {
        	this$0.trackInfoArtist = trackinfo.artist;
        	this$0.trackInfoAlbum = trackinfo.album;
        	this$0.trackInfoYear = trackinfo.year;
        } else
        {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        // All the trackInfo fields must be set before populateTrackInfo reads them.
        this$0.populateTrackInfo();
        
        this$0.showingTrackInfo = true;
        this$0.hideForTrackInfo();
        this$0.showDialog(2);
	}
}
