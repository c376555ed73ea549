/*
 * Drives SetRingtoneService by building it with an intent that carries an AudioItem, its asset
 * folder and the ringtone type. It then calls onHandleIntent directly and records the action of
 * each local broadcast the service sends back. With track1.wav the test expects RINGTONE_SET and a
 * default ringtone URI under MediaStore's external audio content. With missing.wav, a file the
 * folder lacks, the test expects ERROR.
 */
package pro.holy.bible.king.james;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Asset folder in which the item's file name is looked up; the tests rely on track1.wav being
	 * there and missing.wav not.
	 */
	private static final String FOLDER = "Audio177933/playlist_513723_552196_177933";

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<String> answers = new ArrayList<>();

	@Before
	public void setUp() {
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		// Lets broadcasts that carry CATEGORY_DEFAULT match, since a filter matches only
		// categories it lists.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(intent.getAction());
			}
		}, filter);
	}

	private void setAsRingtone(String file) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM,
				new AudioItem(file, "Track 1", "", AudioItem.TrackType.AUDIO));
		intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, FOLDER);
		intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Calling onHandleIntent directly runs the work on the test thread, so the only thing left
		// to wait for is delivery.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Local broadcasts arrive through the main looper, so it is idled before answers is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void setsAnAssetTrackAsTheRingtone() {
		setAsRingtone("track1.wav");

		// Comparing with List.of means exactly one broadcast, RINGTONE_SET, must have been
		// received.
		assertEquals(List.of(SetRingtoneService.RINGTONE_SET), answers);
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		assertTrue(String.valueOf(ringtone),
				ringtone.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
	}

	@Test
	public void reportsAnErrorForATrackWithNoFile() {
		setAsRingtone("missing.wav");

		assertEquals(List.of(SetRingtoneService.ERROR), answers);
	}
}
