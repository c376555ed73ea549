package pro.holy.bible.king.james;

final class Audio177997ShowInfoFallback implements Runnable {
	final Audio177997 this$0;
	final AudioItem val$a;

	Audio177997ShowInfoFallback(Audio177997 audio, AudioItem item) {
		this$0 = audio;
		val$a = item;
	}

	@Override
	public final void run() {
		// This path shows the same dialog as the metadata path but always with blank artist, album
		// and year.
		this$0.removeDialog(3);
		this$0.trackInfoTask = null;
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
