/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info message, using the
 * activity as the toast's context.
 */
package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class Audio504960_TrackInfoErrorRunnable implements Runnable {
	final Audio504960 audio;
	Audio504960_TrackInfoErrorRunnable(Audio504960 audio){
		this.audio = audio;
	}
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
