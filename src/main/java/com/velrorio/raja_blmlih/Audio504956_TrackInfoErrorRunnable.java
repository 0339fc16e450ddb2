/*
 * Removes Audio504956's dialog 3, then shows the unable_to_get_track_info text as a long toast.
 */
package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class Audio504956_TrackInfoErrorRunnable implements Runnable {
	final Audio504956 audio;
	
	Audio504956_TrackInfoErrorRunnable(Audio504956 audio) {
		this.audio = audio;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
