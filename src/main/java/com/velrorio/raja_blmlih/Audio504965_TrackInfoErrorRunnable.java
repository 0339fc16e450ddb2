/*
 * Removes dialog 3 from the given Audio504965 and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class Audio504965_TrackInfoErrorRunnable implements Runnable {
	final Audio504965 audio;

	Audio504965_TrackInfoErrorRunnable(Audio504965 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
