package pro.holy.bible.king.james;

final class Audio177956TrackInfoListener implements TrackInfoListener
{

	final AudioItem item;
	final Audio177956 this$0;


	Audio177956TrackInfoListener(Audio177956 audio177956, AudioItem audioitem)
	{
		this$0 = audio177956;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata track)
	{
		// Closes dialog 3 before dialog 2 is shown with the track details.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null; this$0.trackInfoItem = null;
		this$0.trackInfoTitle = item.title;
		if(track != null)
		{
			this$0.trackInfoArtist = track.artist;
			this$0.trackInfoAlbum = track.album;
			this$0.trackInfoYear = track.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Always cleared because this path takes its details from file metadata, not from a
		// stream.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
