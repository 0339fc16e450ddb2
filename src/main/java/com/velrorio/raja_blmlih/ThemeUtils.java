package com.velrorio.raja_blmlih;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Colours of the player controls, read from the theme that R.attr.toolbar_theme names.
 */
public class ThemeUtils {

    /** Alpha of a dimmed control (38 %). */
    private static final int INACTIVE_ALPHA = 0x61;

    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[] {attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource an attribute of the theme points at; 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context themedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** Colour of a control that is on: the theme's activated-control colour. */
    public static int getActiveColor(Context themed) {
        return resolveColor(themed, R.attr.colorControlActivated);
    }

    /**
     * Colour of a control that is off: the theme's secondary text colour, or the active colour
     * dimmed when the two would look alike.
     */
    public static int getInactiveColor(Context themed, int activeColor) {
        int color = resolveColor(themed, android.R.attr.textColorSecondary);
        if (color == 0 || color == activeColor) {
            color = Color.argb(INACTIVE_ALPHA, Color.red(activeColor), Color.green(activeColor),
                    Color.blue(activeColor));
        }
        return color;
    }
}
