package com.velrorio.raja_blmlih;

import android.content.Context;

/**
 * The player preference the screens read when they start.
 */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
