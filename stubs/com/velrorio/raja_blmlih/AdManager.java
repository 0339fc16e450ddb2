package com.velrorio.raja_blmlih;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call, which is not rebuilt here: it shows no ad and
 * leaves the ad container empty and hidden.
 */
public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(LinearLayout.GONE);
        }
    }

    public static void reset() {
    }
}
