package pro.holy.bible.king.james;

final class Audio177986TrackInfoListener implements TrackInfoListener {
	final Audio177986 this$0;
	final AudioItem val$item;

	Audio177986TrackInfoListener(Audio177986 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// Dialog 3 is removed before the info dialog (2) is shown, so both are never visible
		// together.
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.infoTitle = val$item.title;
		// Without metadata the artist, album and year fields are blanked so values from an earlier
		// track do not carry over.
		if (metadata != null) {
			this$0.infoArtist = metadata.artist;
			this$0.infoAlbum = metadata.album;
			this$0.infoYear = metadata.year;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		// Always cleared here, since this path has no Shoutcast data.
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;
		this$0.infoScrollY = 0;
		this$0.showingTrackInfoFlag = true;
		this$0.infoScrollY = 0;
		this$0.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
