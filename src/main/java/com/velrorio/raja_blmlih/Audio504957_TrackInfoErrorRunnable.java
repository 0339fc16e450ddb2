/*
 * Removes Audio504957's dialog 3 and shows the unable_to_get_track_info text as a toast; duration
 * 1 is Toast.LENGTH_LONG.
 */
package com.velrorio.raja_blmlih;

import android.widget.Toast;

final class Audio504957_TrackInfoErrorRunnable implements Runnable{final Audio504957 activity;Audio504957_TrackInfoErrorRunnable(Audio504957 audio504957){
activity=audio504957;
}

@Override
public void run(){
activity.removeDialog(3);
Toast.makeText(activity,R.string.unable_to_get_track_info,1).show();
}
}
