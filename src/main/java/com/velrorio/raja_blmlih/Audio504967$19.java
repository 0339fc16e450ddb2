package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class Audio504967$19
    implements Runnable
{
    final Audio504967 this$0;

    Audio504967$19(Audio504967 paramAudioService)
    {
        this$0 = paramAudioService;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is closed first. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
