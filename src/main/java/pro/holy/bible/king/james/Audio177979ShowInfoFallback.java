package pro.holy.bible.king.james;

/**
 * Fallback used when the file descriptor fails: it shows track info with only title and
 * description.
 */
final class Audio177979ShowInfoFallback
implements Runnable
{
	final Audio177979 this$0;
	final AudioItem item;

	Audio177979ShowInfoFallback(Audio177979 activity, AudioItem item)
	{
		this$0 = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		this$0.clearTrackInfoDialog();
		// Here the refresh happens before the fields are set, unlike the metadata path.
		this$0.refreshTrackInfoDialog();
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
