/*
 * Tag-lookup callback for one Audio504957 item: after removing dialog 3 and calling
 * resetTrackInfoState it fills the six trackInfo fields, blanking artist, album and year for a
 * null TrackInfo, then refreshes views, dismisses progress and shows dialog 2.
 */
package com.velrorio.raja_blmlih;

final class Audio504957_TagsCallback implements TrackInfoCallback{final AudioItem item;final Audio504957 activity;Audio504957_TagsCallback(Audio504957 audio504957, AudioItem audioitem){
activity=audio504957;
item=audioitem;
}

@Override
public void onTrackInfo(TrackInfo trackinfo){
activity.removeDialog(3);
activity.resetTrackInfoState();
activity.trackInfoTitle=item.title;
if(trackinfo != null){
activity.trackInfoArtist=trackinfo.artist;
activity.trackInfoAlbum=trackinfo.album;
activity.trackInfoYear=trackinfo.year;
}else{
activity.trackInfoArtist="";
activity.trackInfoAlbum="";
activity.trackInfoYear="";
}
activity.trackInfoShoutcast="";
activity.trackInfoDescription=item.description;
activity.refreshTrackInfoViews();
activity.showingTrackInfo=true;
activity.dismissTrackInfoProgress();
activity.showDialog(2);
}
}
