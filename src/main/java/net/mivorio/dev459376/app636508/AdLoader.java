/*
 * Coordinates ads across screens through static state. loadAd places a banner, registers the audio
 * receiver and creates the single shared InterstitialHelper on first use. runAfterAd marks an ad
 * as in progress and hands the action to that helper. While adInProgress is set, onActivityStopped
 * keeps the audio receiver registered; notifyDone or a restart clears the flag.
 */
package net.mivorio.dev459376.app636508;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Places banner ads and runs actions around interstitial ads, through the ad network's
 * InterstitialHelper.
 */
public final class AdLoader {
    /**
     * Created lazily by getInterstitial and shared by every screen for the life of the process.
     */
    private static InterstitialHelper interstitial;
    private static boolean adInProgress;

    private AdLoader() {
    }

    /** Asks the network for a banner in the slot; the slot stays hidden until one arrives. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        // A false answer from the network means no banner will come, so the slot is removed from
        // the layout at once.
        if (adLayout != null && !InterstitialHelper.loadBanner(activity, adLayout)) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** A banner, and an interstitial made ready for the next runAfterAd. */
    public static void loadAd(Activity activity, LinearLayout adLayout) {
        loadBanner(activity, adLayout);
        InterstitialHelperBase.registerAudioReceiver(activity.getApplicationContext());
        getInterstitial();
    }

    /** Runs the action after an interstitial, or at once when there is none to show. */
    public static void runAfterAd(Activity activity, Runnable action) {
        // Set before show so that a screen stopping during the ad leaves the audio receiver
        // registered.
        adInProgress = true;
        getInterstitial().show(activity, action);
    }

    /** Told by the helper that its ad and action are done. */
    static void notifyDone() {
        adInProgress = false;
    }

    public static void onActivityStopped(Activity activity) {
        if (!adInProgress) {
            InterstitialHelperBase.unregisterAudioReceiver(activity.getApplicationContext());
        }
    }

    /** Coming back to a screen ends an ad that never told of its end. */
    public static void onActivityRestart() {
        if (adInProgress) {
            notifyDone();
        }
    }

    private static InterstitialHelper getInterstitial() {
        if (interstitial == null) {
            interstitial = new InterstitialHelper();
        }
        return interstitial;
    }
}
