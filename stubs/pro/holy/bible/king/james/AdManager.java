package pro.holy.bible.king.james;

import android.app.ActivityThread;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Stand-in for the ad network: no ad is ever loaded or shown.
 */
public final class AdManager {
	private AdManager() {
	}

	/** Would load the screen's ads. */
	public static void load() {
	}

	/** Would resume the ads when the screen restarts. */
	public static void resume() {
	}

	/**
	 * Would show an interstitial ad. None is shown: only the interstitial helper's receiver is
	 * registered on the local broadcast manager, to keep the item that the audio service pauses
	 * next. The call takes no context, so the application's is used.
	 */
	public static void showInterstitial() {
		if (InterstitialHelperBase.localBroadcaster == null) {
			InterstitialHelperBase.localBroadcaster = LocalBroadcastManager.getInstance(ActivityThread.currentApplication());
		}
		if (InterstitialHelperBase.audioReceiver == null) {
			InterstitialHelperBase.audioReceiver = new InterstitialHelperBase.AudioServiceReceiver();
			IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			InterstitialHelperBase.localBroadcaster.registerReceiver(InterstitialHelperBase.audioReceiver, filter);
		}
		InterstitialHelperBase.awaitingPausedItem = true;
	}
}
