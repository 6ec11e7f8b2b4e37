/*
 * Base for interstitial ad helpers: a subclass reports its AdDisplayState and shows the ad. The
 * base runs a caller's action once the ad flow allows it, then calls AdLoader.notifyDone. Static
 * members, shared by every helper, hold one receiver for the process that records the audio item
 * playing when playback pauses, if a pause was awaited.
 */
package net.mivorio.dev459376.app636508;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
	boolean enabled = true;
	private Runnable pendingAction;
	
	private static AudioServiceReceiver audioStateReceiver;
	static AudioItem pausedAudioItem;
	static boolean awaitingAudioPause;
	static boolean adShowing;
	static Context appContext;
	
	/**
	 * Registers at most once, and later calls return until unregisterAudioReceiver clears the
	 * field.
	 */
	static void registerAudioReceiver(Context context) {
		if (audioStateReceiver != null)
			return;

		IntentFilter filter = new IntentFilter("net.mivorio.dev459376.app636508.broadcast.STATE_CHANGED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		
		audioStateReceiver = new AudioServiceReceiver();
		context.registerReceiver(audioStateReceiver, filter);
	}

	static void unregisterAudioReceiver(Context context) {
		if (audioStateReceiver != null) {
			try {
				context.unregisterReceiver(audioStateReceiver);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			audioStateReceiver = null;
		}
	}
	
	/**
	 * Clearing the action after running it makes it run once per show call.
	 */
	private void runPendingAction() {
		if (pendingAction != null) {
			pendingAction.run();
			pendingAction = null;
		}
	}
	protected abstract int getState();
	
	protected abstract boolean canShow(Activity activity);
	protected abstract boolean showAd(Activity activity);
	
	protected abstract boolean isLoaded();
	
	protected void onAdClosed(Activity activity) {}
	
	public final boolean show(Activity activity, Runnable pendingAction) {
		this.pendingAction = pendingAction;
		
		// A pending ad doesn't hold up the action: it runs now, and showAd is still tried.
		if (getState() == AdDisplayState.PENDING) {
			runPendingAction();
			AdLoader.notifyDone();
		}
		
		boolean ok = showAd(activity);
		// A failed show runs the action at once, and so does a SHOWING state right after showAd.
		// Otherwise it waits for dismissWhenReady or dismissWhenDone.
		if (!ok || getState() == AdDisplayState.SHOWING) {
			runPendingAction();
			AdLoader.notifyDone();
		}

		return ok;
	}
	
	protected final void dismissWhenReady() {
		if (getState() == AdDisplayState.CLOSED || getState() == AdDisplayState.PAUSED)
			runPendingAction();
		
		AdLoader.notifyDone();
	}
	
	/**
	 * Unlike dismissWhenReady, CLOSED doesn't run the action here, only PAUSED does; both always
	 * notify AdLoader.
	 */
	protected final void dismissWhenDone() {
		if (getState() == AdDisplayState.PAUSED)
			runPendingAction();
		
		AdLoader.notifyDone();
	}
	
	public static class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("net.mivorio.dev459376.app636508.broadcast.STATE_CHANGED".equals(action)) {
                	String state = intent.getStringExtra("net.mivorio.dev459376.app636508.extra.STATE");
                	AudioService.PlaybackState playbackState;
                	try {
                		playbackState = AudioService.PlaybackState.valueOf(state);
                	} catch (IllegalArgumentException | NullPointerException e) {
                		// A missing or unknown state name is no state to act on.
                		return;
                	}
                	switch (playbackState) {
                	case Paused:
                		// Only the first pause after awaitingAudioPause is set records its item.
                		// The flag is cleared so later pauses leave the item alone.
                		if (awaitingAudioPause) {
                			pausedAudioItem = intent.getParcelableExtra("net.mivorio.dev459376.app636508.extra.CURRENT_ITEM");
                			awaitingAudioPause = false;
                		}
                		break;
                	}
                }
            }
		}
	}
}
