/*
 * Stand-in for the ad network's interstitial and banner helper. No ad is ever loaded or shown:
 * banner slots stay empty and every pending action runs at once through InterstitialHelperBase.show.
 */
package net.mivorio.dev459376.app636508;

import android.app.Activity;
import android.widget.LinearLayout;

class InterstitialHelper extends InterstitialHelperBase {

    /** Fills no banner slot. */
    static boolean loadBanner(Activity activity, LinearLayout adLayout) {
        return false;
    }

    @Override
    protected int getState() {
        return AdDisplayState.NONE;
    }

    @Override
    protected boolean canShow(Activity activity) {
        return false;
    }

    @Override
    protected boolean showAd(Activity activity) {
        return false;
    }

    @Override
    protected boolean isLoaded() {
        return false;
    }
}
