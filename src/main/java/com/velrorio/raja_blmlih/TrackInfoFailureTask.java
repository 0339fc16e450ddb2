/*
 * Removes dialog 3 of an Audio504966 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Audio504966 audio;
    TrackInfoFailureTask(Audio504966 audio) {
        this.audio = audio;;
    }
    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
