package com.velrorio.raja_blmlih;

import android.widget.Toast;

// Runnable
final class Audio504968_TrackInfoErrorRunnable implements Runnable
{
	// enclosing scope
	final Audio504968 owner;

	// constructors
	Audio504968_TrackInfoErrorRunnable(final Audio504968 owner)
	{
		// everything happens in the enclosing instance!
		this.owner = owner;
	}

	// own methods
	@Override
	public final void run()
	{
		// show a message about not having any info for this track:
		owner.removeDialog(3);
		// Only a toast appears on this path, and no track info dialog is shown.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
