package pro.holy.bible.king.james;

	/**
	 * Fallback that shows track info from the item's title and description alone, with artist,
	 * album and year left blank.
	 */
	final class Audio179636ShowInfoFallback	implements Runnable
{
	final /* synthetic */ Audio179636	this$0;
	final /* synthetic */ AudioItem	val$item;

	Audio179636ShowInfoFallback(Audio179636 this$0, AudioItem paramAudioItem) {
		super();
		this.this$0 = this$0;
		this.val$item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.pendingGetTrackInfoTask = null;
		this.this$0.pendingGetTrackInfoItem = null;
		this.this$0.trackInfoTitle = val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = val$item.description;
		this.this$0.trackInfoScrollY = 0;
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		// The analytics label marks this as the fallback path, not the metadata path.
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
