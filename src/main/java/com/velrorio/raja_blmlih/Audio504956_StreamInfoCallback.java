/*
 * MetadataFetchTask callback for one Audio504956 item: a loaded StreamInfo goes to showTrackInfo
 * with that item; error codes -3 and -1 store the message in lastBadHtml, and other codes are
 * dropped.
 */
package com.velrorio.raja_blmlih;

final class Audio504956_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
	final Audio504956 audio;
	final AudioItem item;
	
	Audio504956_StreamInfoCallback(Audio504956 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onLoaded(StreamInfo info) {
		
		this.audio.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onError(String msg, int responseCode) {
		switch (responseCode) {
			
			case -3:
			case -1:
				this.audio.lastBadHtml = msg;
				break;
		}
	}
}
