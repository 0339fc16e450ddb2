/*
 * Hands stream info loaded for the bound item to Audio504962.showTrackInfo; onError keeps the page
 * text in lastBadHtml for two codes and drops it otherwise.
 */
package com.velrorio.raja_blmlih;

final class Audio504962_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
	final Audio504962 audio;
	final AudioItem item;

	Audio504962_StreamInfoCallback(Audio504962 εaudio, AudioItem εitem) {
		audio = εaudio;
		item = εitem;
	}

	@Override
	public final void onLoaded(StreamInfo dr) {
		audio.showTrackInfo(item, dr);
	}

	// Keep the returned text for error codes -3 and -1
	@Override
	public final void onError(String savedHtml, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = savedHtml;
		}
	}
}
