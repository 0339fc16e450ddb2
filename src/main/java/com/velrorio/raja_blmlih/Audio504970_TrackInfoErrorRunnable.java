/*
 * Runs when Audio504970 cannot get track info: it removes dialog 3 and shows a long toast, with no
 * trackInfo field set and dialog 2 not shown.
 */
package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class Audio504970_TrackInfoErrorRunnable implements Runnable {

	final Audio504970 screen;
	
	Audio504970_TrackInfoErrorRunnable(Audio504970 audio504970)
	{
		screen = audio504970;
	}
	
	@Override
	public final void run() {
		screen.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
