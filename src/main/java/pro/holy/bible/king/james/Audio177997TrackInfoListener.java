package pro.holy.bible.king.james;

final class Audio177997TrackInfoListener implements TrackInfoListener {
	final Audio177997 this$0;
	final AudioItem val$a;

	Audio177997TrackInfoListener(Audio177997 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// The dialog with id 3 is removed before track info is shown in dialog 2.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoTitle = val$a.title;
		// Missing metadata blanks artist, album and year, so values from an earlier track are not
		// carried over.
		if (metadata != null) {
			this$0.trackInfoArtist = metadata.artist;
			this$0.trackInfoAlbum = metadata.album;
			this$0.trackInfoYear = metadata.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.trackInfoScrollY = 0;
		this$0.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
