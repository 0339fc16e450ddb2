/*
 * Metadata fetch callback: a loaded StreamInfo goes with the item to showTrackInfo, while errors
 * are only recorded.
 */
package com.velrorio.raja_blmlih;

final class ShowTrackInfoCallback implements MetadataFetchTask.LoadCallback {
	final AudioItem item;
	final Audio504965 audio;

	ShowTrackInfoCallback(Audio504965 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}


	@Override
	public final void onError(String string, int n) 
	{
        // Only codes -1 and -3 store the string in lastBadHtml; any other code is ignored.
        if (n != -1 && n != -3) 
		{
            return;
        }
        this.audio.lastBadHtml = string;
    }
	
	@Override
	public final void onLoaded(StreamInfo result) {
		this.audio.showTrackInfo(this.item, result);
	}
}
