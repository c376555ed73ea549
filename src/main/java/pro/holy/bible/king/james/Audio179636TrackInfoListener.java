package pro.holy.bible.king.james;

	/**
	 * Fills the track-info fields from the metadata, or blanks them when metadata is null, then
	 * shows dialog 2 in place of dialog 3.
	 */
	final class Audio179636TrackInfoListener	implements TrackInfoListener
{
	final /* synthetic */ Audio179636	this$0;
	final /* synthetic */ AudioItem	val$item;

	Audio179636TrackInfoListener(Audio179636 this$0, AudioItem paramAudioItem) {
		super();
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		this.this$0.removeDialog(3);
		this.this$0.pendingGetTrackInfoTask = null;
		this.this$0.trackInfoTitle = val$item.title;
		if (metadata != null)
		{
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		}
		else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared here, since only title and description come from
		// the item.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.pendingGetTrackInfoItem = null;
		this.this$0.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
