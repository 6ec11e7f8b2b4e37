/*
 * Holds plain int constants, 0 to 4, for the stages an interstitial ad passes through; the private
 * constructor keeps the class from being instantiated.
 */
package net.mivorio.dev459376.app636508;

/** The states of an interstitial ad, as InterstitialHelperBase.getState answers them. */
public final class AdDisplayState {
    /** No ad is loaded. */
    public static final int NONE = 0;
    /** An ad is still loading. */
    public static final int PENDING = 1;
    public static final int SHOWING = 2;
    public static final int CLOSED = 3;
    public static final int PAUSED = 4;

    private AdDisplayState() {
    }
}
