/*
 * MetadataFetchTask callback for one Audio504957 item: a loaded StreamInfo goes to showTrackInfo;
 * error codes -3 and -1 keep the message in lastBadHtml, other codes are dropped.
 */
package com.velrorio.raja_blmlih;

final class Audio504957_StreamInfoCallback implements MetadataFetchTask.LoadCallback{final AudioItem item;final Audio504957 activity;Audio504957_StreamInfoCallback(Audio504957 audio504957,AudioItem audioitem){
activity=audio504957;
item=audioitem;
}

@Override
public void onLoaded(StreamInfo streaminfo){
activity.showTrackInfo(item,streaminfo);
}

@Override
public void onError(String s,int i){
if(i==-3||i==-1)
activity.lastBadHtml=s;
}
}
