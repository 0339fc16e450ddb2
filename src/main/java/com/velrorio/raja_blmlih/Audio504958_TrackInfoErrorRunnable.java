/*
 * Removes Audio504958's dialog 3 and shows the unable_to_get_track_info text as a toast; duration
 * 1 is Toast.LENGTH_LONG.
 */
package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class Audio504958_TrackInfoErrorRunnable implements Runnable{final Audio504958 activity;Audio504958_TrackInfoErrorRunnable(Audio504958 audio504958){
activity=audio504958;
}

@Override
public void run(){
activity.removeDialog(3);
Toast.makeText(activity,R.string.unable_to_get_track_info,1).show();
}
}
