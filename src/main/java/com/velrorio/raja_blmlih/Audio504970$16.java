package com.velrorio.raja_blmlih;

/**
 * Metadata callback bound to the one AudioItem it was created for.
 */
final class Audio504970$16 implements com.velrorio.raja_blmlih.MetadataFetchTask.LoadCallback {
	
	final Audio504970 this$0;
	final AudioItem val$a;
	
	Audio504970$16(Audio504970 audio504970, AudioItem audioitem)
	{
		this$0 = audio504970;
		val$a = audioitem;
	}
	
	@Override
	public final void onLoaded(StreamInfo streaminfo)
	{
		this$0.showTrackInfoAsync(val$a, streaminfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
		if (i == -3 || i == -1)
			this$0.lastBadHtml = s;
	}
}
