package pro.holy.bible.king.james;

final class Audio177956ShowInfoFallback implements Runnable
{

	final AudioItem item;
	final Audio177956 this$0;


	Audio177956ShowInfoFallback(Audio177956 audio177956, AudioItem audioitem)
	{
		this$0 = audio177956;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// The fallback when the file descriptor cannot be read: only the item's own title and
		// description are shown.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null; this$0.trackInfoItem = null;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		// The event label separates this error path from the MediaMetadata path.
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
