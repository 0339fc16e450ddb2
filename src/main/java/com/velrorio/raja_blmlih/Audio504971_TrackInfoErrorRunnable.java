/*
 * Failure path for track info: closes the activity's dialog 3 and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class Audio504971_TrackInfoErrorRunnable implements Runnable {
	final Audio504971 activity;
	
	Audio504971_TrackInfoErrorRunnable(Audio504971 audio504971) {
		super();
		activity = audio504971;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity,
				R.string.unable_to_get_track_info,
				 Toast.LENGTH_LONG).show();
		return;
	}
};
