/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class Audio504962_TrackInfoErrorRunnable implements Runnable {
	final Audio504962 audio;

	Audio504962_TrackInfoErrorRunnable(Audio504962 εaudio) {
		audio = εaudio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
