package pro.holy.bible.king.james;

/**
 * Fills the track info dialog from media metadata, blanking artist, album and year when none is
 * available.
 */
final class Audio177979TrackInfoListener
implements TrackInfoListener
{
	final Audio177979 this$0;
	final AudioItem item;

	Audio177979TrackInfoListener(Audio177979 activity, AudioItem item)
	{
		this$0 = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata)
	{
		// Dialog 3 is dismissed and the track info state is cleared before the new values are set,
		// so no field from the previous track carries over.
		this$0.removeDialog(3);
		this$0.clearTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		if (metadata != null)
		{
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		}
		else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		// Refreshed after the fields are set so the dialog shows the new values.
		this$0.refreshTrackInfoDialog();
		this$0.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
