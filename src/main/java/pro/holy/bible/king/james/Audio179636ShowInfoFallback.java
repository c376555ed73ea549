/*
 * Runnable that shows track info from the AudioItem alone. It dismisses dialog 3 and clears both
 * pending lookup references. It then sets title and description from the item with all other
 * fields empty, shows dialog 2 and logs an analytics event.
 */
package pro.holy.bible.king.james;

	final class Audio179636ShowInfoFallback	implements Runnable
{
	final Audio179636	activity;
	final AudioItem	item;

	Audio179636ShowInfoFallback(Audio179636 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.pendingGetTrackInfoTask = null;
		this.activity.pendingGetTrackInfoItem = null;
		this.activity.trackInfoTitle = item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		// The scroll position is reset to 0 on this path just as on the metadata path, so both
		// start the text at the same offset.
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
