/*
 * Callback for a finished metadata lookup on an Audio179636 activity. It dismisses dialog 3 and
 * drops the pending task. It copies artist, album and year from the metadata and title and
 * description from the item, then resets scrolling. Finally it clears the pending item, shows
 * dialog 2 and logs an event.
 */
package pro.holy.bible.king.james;

	final class Audio179636TrackInfoListener	implements TrackInfoListener
{
	final Audio179636	activity;
	final AudioItem	item;

	Audio179636TrackInfoListener(Audio179636 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		this.activity.removeDialog(3);
		this.activity.pendingGetTrackInfoTask = null;
		this.activity.trackInfoTitle = item.title;
		// A null result yields empty artist, album and year strings instead of null, and the
		// dialog is still shown.
		if (metadata != null)
		{
			this.activity.trackInfoArtist = metadata.artist;
			this.activity.trackInfoAlbum = metadata.album;
			this.activity.trackInfoYear = metadata.year;
		}
		else
		{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = item.description;
		this.activity.trackInfoScrollY = 0;
		this.activity.showingTrackInfo = true;
		// The pending item is cleared only after the fields and showingTrackInfo are set, right
		// before dialog 2 opens.
		this.activity.pendingGetTrackInfoItem = null;
		this.activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
