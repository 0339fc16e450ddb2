package com.velrorio.raja_blmlih;

/**
 * Bound to one AudioItem; a loaded page goes to showTrackInfo together with that item.
 */
final class Audio504963_StreamInfoCallback implements MetadataFetchTask.LoadCallback {
	final Audio504963 outer;
	private final AudioItem item;
	Audio504963_StreamInfoCallback(Audio504963 obj, AudioItem audioItem) {
		this.outer = obj;
		this.item = audioItem;
	}

	@Override
	public final void onLoaded(StreamInfo page) {
		this.outer.showTrackInfo(this.item, page);
	}

	@Override
	public final void onError(String html, int code) {
		switch(code) {
			// Only codes -3 and -1 store the html in lastHtml; any other code leaves it unchanged.
			case -3:
			case -1:
			{
				this.outer.lastHtml = html;
				break;
			}
			default: {
				return;
			}
		}
	}
}
