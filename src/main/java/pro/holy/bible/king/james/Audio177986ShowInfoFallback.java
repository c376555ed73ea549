package pro.holy.bible.king.james;

final class Audio177986ShowInfoFallback implements Runnable {
	final Audio177986 this$0;
	final AudioItem val$item;

	Audio177986ShowInfoFallback(Audio177986 this$0, AudioItem item) {
		this.this$0 = this$0;
		val$item = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		this$0.pendingTask = null;
		this$0.infoScrollY = 0;
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoShoutcast = "";
		this$0.infoDescription = val$item.description;
		this$0.infoScrollY = 0;
		this$0.showingTrackInfoFlag = true;
		this$0.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
