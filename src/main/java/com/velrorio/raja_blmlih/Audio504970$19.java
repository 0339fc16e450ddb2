package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class Audio504970$19 implements Runnable {

	final Audio504970 this$0;
	
	Audio504970$19(Audio504970 audio504970)
	{
		this$0 = audio504970;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
        // 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
