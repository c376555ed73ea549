package pro.holy.bible.king.james;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.CRC32;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs an audio screen under Robolectric as the system would: its AudioService is created and
 * bound, the intents the screen starts reach the service, and every track the player opens is a
 * three second track. Asset files are told apart by their content, so that a test can give an
 * asset's file tags (or a read error) to MediaMetadataRetriever.
 */
final class AudioScreenDriver {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioService service;
	final AudioCacheService cache;
	final List<Intent> otherServices = new ArrayList<>();
	Activity screen;
	private int startId;

	AudioScreenDriver() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset:" + contentKey(fd, offset));
		service = Robolectric.buildService(AudioService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, AudioService.class), service.onBind(new Intent()));
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		Intent bindCache = new Intent(app, AudioCacheService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindCache, bindCache.getComponent(),
				cache.onBind(bindCache));
	}

	/** The same key for the same asset, however often it is opened. */
	private static String contentKey(java.io.FileDescriptor fd, long offset) {
		try {
			ByteBuffer head = ByteBuffer.allocate(512);
			// not closed: closing the stream would close the descriptor the player holds
			new FileInputStream(fd).getChannel().read(head, offset);
			CRC32 crc = new CRC32();
			crc.update(head.array(), 0, head.position());
			return Long.toHexString(crc.getValue());
		} catch (IOException e) {
			return fd.toString() + offset;
		}
	}

	/** The data source under which the player and the tag reader see that asset. */
	DataSource asset(String path) throws IOException {
		try (AssetFileDescriptor descriptor = app.getAssets().openFd(path)) {
			return DataSource.toDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
					descriptor.getLength());
		}
	}

	void tags(String path, String title, String artist, String album, String year) throws IOException {
		DataSource source = asset(path);
		ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, android.media.MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	void unreadable(String path) throws IOException {
		ShadowMediaMetadataRetriever.addException(asset(path), new IllegalArgumentException("unreadable"));
	}

	/** Every asset file under that folder, e.g. a screen's tracks under "Audio177933". */
	List<String> assets(String folder) throws IOException {
		List<String> files = new ArrayList<>();
		String[] names = app.getAssets().list(folder);
		for (String name : names) {
			String path = folder + "/" + name;
			String[] inner = app.getAssets().list(path);
			if (inner != null && inner.length > 0) {
				files.addAll(assets(path));
			} else {
				files.add(path);
			}
		}
		return files;
	}

	<T extends Activity> T start(Class<T> screenClass) {
		T started = Robolectric.buildActivity(screenClass).setup().get();
		screen = started;
		idle();
		return started;
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Hands the intents started (or bound) for AudioService to it, as the system would; the
	 * intents for other services are kept in otherServices.
	 */
	void deliver() {
		for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
				intent = shadowOf(app).getNextStartedService()) {
			if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
				service.onStartCommand(intent, 0, ++startId);
				idle();
			} else {
				otherServices.add(intent);
			}
		}
	}

	RecyclerView list() {
		RecyclerView list = screen.findViewById(R.id.recycler);
		assertNotNull(list);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	View row(int position) {
		View row = list().getLayoutManager().findViewByPosition(position);
		assertNotNull("row " + position, row);
		return row;
	}

	void click(int viewId) {
		screen.findViewById(viewId).performClick();
		idle();
		deliver();
	}

	void clickRow(int position) {
		row(position).performClick();
		idle();
		deliver();
	}

	/** Long-presses the row and chooses the context menu item with that title. */
	void chooseFromRowMenu(int position, String title) {
		row(position).performLongClick();
		idle();
		Dialog menu = ShadowDialog.getLatestDialog();
		assertNotNull("context menu", menu);
		ListView items = ((android.app.AlertDialog) menu).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
				shadowOf(items).performItemClick(i);
				idle();
				return;
			}
		}
		fail("no context menu item " + title);
	}

	/** Runs the main looper until the condition holds (background tasks answer through it). */
	void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		if (!condition.getAsBoolean()) {
			fail("timed out");
		}
	}

	static String text(View root, int id) {
		TextView view = root.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
