package pro.holy.bible.king.james;

final class Audio178000ShowInfoFallback implements Runnable {
	private final AudioItem item;
	private final Audio178000 outer$;

	Audio178000ShowInfoFallback(final Audio178000 outer, AudioItem item) {
		this.outer$ = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer$.removeDialog(3);
		outer$.trackInfoTask = null;
		outer$.trackInfoScrollY = 0;
		outer$.trackInfoTitle = item.title;
		outer$.trackInfoArtist = "";
		outer$.trackInfoAlbum = "";
		outer$.trackInfoYear = "";
		outer$.trackInfoShoutcast = "";
		outer$.trackInfoDescription = item.description;
		outer$.trackInfoScrollY = 0;
		outer$.showingTrackInfo = true;
		outer$.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
