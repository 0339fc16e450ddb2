/*
 * Shows track info for one Audio504957 item without tags: after removing dialog 3, resetting state
 * and dismissing progress, it takes title and description from the item, blanks the other four
 * fields and shows dialog 2.
 */
package com.velrorio.raja_blmlih;

final class Audio504957_TitleOnlyRunnable implements Runnable{final AudioItem item;final Audio504957 activity;Audio504957_TitleOnlyRunnable(Audio504957 audio504957, AudioItem audioitem){
activity=audio504957;
item=audioitem;
}

@Override
public void run(){
activity.removeDialog(3);
activity.resetTrackInfoState();
activity.dismissTrackInfoProgress();
activity.trackInfoTitle=item.title;
activity.trackInfoArtist="";
activity.trackInfoAlbum="";
activity.trackInfoYear="";
activity.trackInfoShoutcast="";
activity.trackInfoDescription=item.description;
activity.refreshTrackInfoViews();
activity.showingTrackInfo=true;
activity.showDialog(2);
}
}
