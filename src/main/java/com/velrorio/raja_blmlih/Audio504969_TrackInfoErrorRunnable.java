/*
 * Error path for a track info request on Audio504969: it removes dialog 3 and shows a long toast,
 * leaving the trackInfo fields and dialog 2 untouched.
 */
package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class Audio504969_TrackInfoErrorRunnable implements Runnable {
  final Audio504969 screen;

  Audio504969_TrackInfoErrorRunnable(Audio504969 audio) {
    this.screen = audio;
  }
  
  @Override
  public final void run() {
    this.screen.removeDialog(3);
    // Shown after dialog 3 is removed.
    Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
