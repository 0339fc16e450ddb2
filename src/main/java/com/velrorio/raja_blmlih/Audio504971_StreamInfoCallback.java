/*
 * Passes loaded stream info for one item to Audio504971, and records the reported text in lastHtml
 * for error codes -3 and -1.
 */
package com.velrorio.raja_blmlih;

final class Audio504971_StreamInfoCallback implements com.velrorio.raja_blmlih.MetadataFetchTask.LoadCallback
{
    private final Audio504971 audio;
    private final com.velrorio.raja_blmlih.AudioItem item;
    
    Audio504971_StreamInfoCallback(Audio504971 audio504971, com.velrorio.raja_blmlih.AudioItem audioItem)
    {
        audio = audio504971;
        item = audioItem;
    }

    @Override
    public final void onLoaded(com.velrorio.raja_blmlih.StreamInfo streamInfo) {  
        audio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String string, int i)
    {
        // Both cases do the same store; any other code leaves lastHtml unchanged.
        switch(i) {
        case -3:
            audio.lastHtml= string;
            break;
        case -1:
            audio.lastHtml= string;
            break;
        }
    }	
}
