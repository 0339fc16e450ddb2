package com.velrorio.raja_blmlih;

import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of every screen: it sets the content through the {@link #setContentView()} hook, sets up
 * the action bar with Up to the parent screen, hands the bar's colour to
 * {@link #onToolbarSwatchReady(int, int)} and then lets ads load.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the subclass onCreate, when its views exist.
        onToolbarSwatchReady(isToolbarEnabled() ? resolveColorPrimary() : -1, -1);
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    private int resolveColorPrimary() {
        TypedArray a = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int color = a.getColor(0, -1);
        a.recycle();
        return color;
    }

    /** Sets the screen's content; called by onCreate before the subclass looks up its views. */
    protected void setContentView() {
    }

    public void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /** The base menu has no items of its own; the screen's menu is shown. */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean hasSearch) {
        return true;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "Activity";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names of the screens that may be this one's parent. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public void onDelayedAdLoad() {
    }

    /** The bar's background and foreground colours; -1 means no colour. */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        Class<?> parent = isParentReachable() ? ParentLookup.findParent(this) : null;
        return parent != null ? new Intent(this, parent) : super.getSupportParentActivityIntent();
    }

    /** Finds the parent screen named by {@link #getParentClassNamesArray()}. */
    public static class ParentLookup {

        public boolean isReachable(Activity activity, String group) {
            return findParent(activity) != null;
        }

        static Class<?> findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            for (String name : names == null ? new String[0] : names) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not in this build
                }
            }
            return null;
        }
    }
}
