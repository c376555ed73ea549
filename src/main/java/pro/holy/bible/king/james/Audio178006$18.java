package pro.holy.bible.king.james;

final class Audio178006$18 implements Runnable {
	final Audio178006 this$0;
	final AudioItem val$item;

	Audio178006$18(final Audio178006 this$0, final AudioItem val$item) {
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio178006.access$5000(this.this$0);
		Audio178006.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// This is the error path: only the item's own title and description are shown, and all
		// metadata fields are cleared.
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio178006.access$4700(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
		Analytics.sendEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
