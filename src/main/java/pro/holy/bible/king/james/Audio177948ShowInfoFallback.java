package pro.holy.bible.king.james;

/**
 * Posted when metadata could not be read, so the request still ends with dialog 2 rather than
 * nothing.
 */
final class Audio177948ShowInfoFallback implements Runnable {
	final Audio177948 audio;
	final AudioItem item;

	Audio177948ShowInfoFallback(Audio177948 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Fallback path: it shows the same info dialog as Audio177948TrackInfoListener, but only with the item's
		// own title and description.
		audio.removeDialog(3);
		audio.trackInfoTask = null;
		audio.trackInfoScrollY = 0;
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.trackInfoScrollY = 0;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
		// The "Error (AssetFileDescriptor)" label tells this path apart from "MediaMetadata" in
		// analytics.
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
