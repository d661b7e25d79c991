package com.renmelin.muzicadepetrecere2018;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad. The ad container is hidden and nothing is loaded.
 */
public class AdManager {

    /**
     * Hides the ad container (when there is one).
     */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing to reset: no ad is loaded.
     */
    public static void reset() {
    }
}
