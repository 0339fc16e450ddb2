/*
 * Removes dialog 3 from outer, then shows the unable_to_get_track_info string as a long toast,
 * using outer as the context.
 */
package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class Audio504963_TrackInfoErrorRunnable implements Runnable {
	final Audio504963 outer;
	Audio504963_TrackInfoErrorRunnable(Audio504963 obj) {
		this.outer = obj;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
