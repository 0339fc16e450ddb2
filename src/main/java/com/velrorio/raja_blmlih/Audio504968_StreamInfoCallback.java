package com.velrorio.raja_blmlih;

final class Audio504968_StreamInfoCallback implements MetadataFetchTask.LoadCallback
{
	// fields
	final AudioItem item;
	
	// enclosing scope
	final Audio504968 owner;

	// constructors
	Audio504968_StreamInfoCallback(final Audio504968 owner, final AudioItem item)
	{
		// everything happens in the enclosing instance!
		this.owner = owner;
		this.item = item;
	}

	// own methods
	@Override
	public final void onLoaded(final StreamInfo streamInfo)
	{
		// stream info has been loaded
		owner.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onError(final String caller, final int code)
	{
		switch(code)
		{
		// Only codes -3 and -1 record the caller in owner.lastBadHtml. Every other code is
		// ignored.
		case -3:
		case -1:
		{
			// remember what failed for these error codes
			owner.lastBadHtml = caller;
			break;
		}
		}
	}
}
