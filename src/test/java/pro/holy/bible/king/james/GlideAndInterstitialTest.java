/*
 * Two separate checks. The first is that Glide picks up the app's manifest module, seen through
 * the decode format. The second is that the interstitial helper keeps the audio item from the
 * first Paused broadcast after showInterstitial. The @After method resets the helper's static
 * receiver and current item.
 */
package pro.holy.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GlideAndInterstitialTest {
	@After
	public void unregisterInterstitialHelper() {
		// These fields are static, so without this reset a registered receiver and a kept item
		// could carry into a later test.
		if (InterstitialHelperBase.audioReceiver != null) {
			InterstitialHelperBase.localBroadcaster.unregisterReceiver(InterstitialHelperBase.audioReceiver);
			InterstitialHelperBase.audioReceiver = null;
		}
		InterstitialHelperBase.currentItem = null;
	}

	@Test
	public void glideAppliesTheManifestModule() throws Exception {
		// Glide.get builds the singleton, applying the manifest modules on first use.
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());

		// Glide 3.7.0 keeps the decode format package-private.
		Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
	}

	@Test
	public void interstitialKeepsTheFirstPausedItem() {
		AudioItem first = new AudioItem("first.mp3", "First", "", AudioItem.TrackType.AUDIO);
		AudioItem second = new AudioItem("second.mp3", "Second", "", AudioItem.TrackType.AUDIO);

		// showInterstitial is called first, and the paused broadcasts are sent after it.
		AdManager.showInterstitial();
		paused(first);
		assertSame(first, InterstitialHelperBase.currentItem);

		paused(second);
		// A second Paused broadcast does not replace the item kept from the first one.
		assertSame(first, InterstitialHelperBase.currentItem);
	}

	private static void paused(AudioItem item) {
		// Mimics the service's state broadcast: the same action, the Paused state's name and the
		// current item under its extra key. LocalBroadcastManager delivers on the main looper, so
		// idling lets receivers run before the assertions.
		Intent intent = new Intent(AudioService.BROADCAST_STATE_CHANGED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(AudioService.EXTRA_STATE, AudioService.PlaybackState.Paused.name());
		intent.putExtra("pro.holy.bible.king.james.extra.CURRENT_ITEM", item);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
