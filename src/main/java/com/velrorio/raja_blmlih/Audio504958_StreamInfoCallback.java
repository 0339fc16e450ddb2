/*
 * MetadataFetchTask callback for one Audio504958 item: a loaded StreamInfo goes to showTrackInfo;
 * error codes -3 and -1 keep the message in lastRejectedHtml, other codes are dropped.
 */
package com.velrorio.raja_blmlih;

final class Audio504958_StreamInfoCallback implements MetadataFetchTask.LoadCallback{final AudioItem item;final Audio504958 activity;Audio504958_StreamInfoCallback(Audio504958 audio504958,AudioItem audioitem){
activity=audio504958;
item=audioitem;
}

@Override
public void onLoaded(StreamInfo streaminfo){
activity.showTrackInfo(item,streaminfo);
}

@Override
public void onError(String s,int i){
if(i==-3||i==-1)
activity.lastRejectedHtml=s;
}
}
