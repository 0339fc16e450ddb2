/*
 * Runnable for an Audio504967 screen: each run removes the screen's dialog 3, then shows a long
 * toast saying the track info could not be obtained.
 */
package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class Audio504967_TrackInfoErrorRunnable
    implements Runnable
{
    final Audio504967 screen;

    Audio504967_TrackInfoErrorRunnable(Audio504967 audio504967)
    {
        screen = audio504967;
    }

    @Override
    public final void run()
    {
        screen.removeDialog(3);
        // Dialog 3 is closed first.
        Toast.makeText(screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
