/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained, using the
 * owner as the toast's context.
 */
package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements java.lang.Runnable {
final com.velrorio.raja_blmlih.Audio504959 owner;

TrackInfoErrorRunnable(com.velrorio.raja_blmlih.Audio504959 owner) {
    this.owner = owner;
}

@Override
public final void run() {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info,
                                  Toast.LENGTH_LONG).show();
}
}
