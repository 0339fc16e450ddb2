package com.velrorio.raja_blmlih;

/**
 * Bound to one AudioItem; a loaded page goes to access$3300 together with that item.
 */
final class Audio504963$16 implements MetadataFetchTask.LoadCallback {
	final Audio504963 outer;
	private final AudioItem val$item;
	Audio504963$16(Audio504963 obj, AudioItem audioItem) {
		this.outer = obj;
		this.val$item = audioItem;
	}

	@Override
	public final void onLoaded(StreamInfo page) {
		this.outer.showTrackInfo(this.val$item, page);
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
