/*
 * Keeps banner containers out of the layout: loadBanner collapses whatever container a screen
 * passes in, and resetBanner has nothing to undo, so either may be called any number of times in
 * any order.
 */
package com.dralerio.lagureggaeindonesia;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app has no ad SDK, so no banner is ever loaded. The banner
 * container is hidden so it takes no space.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Called from onCreate and again from onDelayedAdLoad; hiding the container twice is harmless.
     */
    public static void loadBanner(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    /**
     * There is no banner to reset.
     */
    public static void resetBanner() {
    }
}
