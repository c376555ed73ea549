package pro.holy.bible.king.james;

final class Audio178012$18
	implements Runnable
{
	
	Audio178012$18(Audio178012 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Audio178012.access$5000(activity);
		Audio178012.access$5300(activity);
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		Audio178012.access$4700(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio178012 activity;
	final AudioItem item;
}
