package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class Audio504969$19 implements Runnable {
  final Audio504969 this$0;

  Audio504969$19(Audio504969 audio) {
    this.this$0 = audio;
  }
  
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // Duration 1 equals Toast.LENGTH_LONG; shown after dialog 3 is removed.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
