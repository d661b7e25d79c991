package com.renmelin.muzicadepetrecere2018;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the station screens: sets the content view, the action bar's Up arrow and title, and
 * calls the screens' colour and ad hooks once after creation. There is no palette swatch and no
 * analytics service.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity's parent screen exists in this app.
     */
    public static class ParentChecker {

        /**
         * @param style the navigation style; it does not change the result.
         * @return true when activity is an AndromoActivity whose
         *         {@link AndromoActivity#getParentClassNamesArray()} names a class that loads.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                if (name == null || name.isEmpty()) {
                    continue;
                }
                try {
                    Class.forName(name, false, activity.getClassLoader());
                    return true;
                } catch (ClassNotFoundException | LinkageError e) {
                    // not in this app; try the next name
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // no palette swatch exists: the screens take their colours from the theme
        onToolbarSwatchReady(-1, -1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /**
     * Sets the screen's layout; called by onCreate right after super.onCreate.
     */
    protected abstract void setContentView();

    /**
     * Sets the action bar title.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * End of the screens' onCreateOptionsMenu(Menu). The base adds no items of its own.
     *
     * @return true, so the menu is shown.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        return true;
    }

    /**
     * Hook for the toolbar colours; -1 = no colour.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /**
     * Hook run once, posted after creation; the base does nothing.
     */
    public void onDelayedAdLoad() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * @return whether the action bar shows the Up arrow.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return whether this screen colours the window itself; the base colours no window.
     */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * @return the class names of the parent screen.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTitleForAnalytics() {
        CharSequence title = getTitle();
        return title != null ? title.toString() : "";
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }
}
