package com.velrorio.raja_blmlih;

import java.util.Locale;

/**
 * Player times as "m:ss": 0 gives "0:00" and 83 000 ms gives "1:23".
 */
public class TimeFormatter {

    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
