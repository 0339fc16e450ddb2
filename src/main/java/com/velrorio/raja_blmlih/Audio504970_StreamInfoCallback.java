/*
 * Passes loaded stream info for one item to Audio504970 through showTrackInfoAsync, and keeps the
 * reported text for two error codes.
 */
package com.velrorio.raja_blmlih;

final class Audio504970_StreamInfoCallback implements com.velrorio.raja_blmlih.MetadataFetchTask.LoadCallback {
	
	final Audio504970 screen;
	final AudioItem item;
	
	Audio504970_StreamInfoCallback(Audio504970 audio504970, AudioItem audioitem)
	{
		screen = audio504970;
		item = audioitem;
	}
	
	@Override
	public final void onLoaded(StreamInfo streaminfo)
	{
		screen.showTrackInfoAsync(item, streaminfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Codes other than -3 and -1 are ignored.
		if (i == -3 || i == -1)
			screen.lastBadHtml = s;
	}
}
