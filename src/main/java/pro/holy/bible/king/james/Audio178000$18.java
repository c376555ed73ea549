package pro.holy.bible.king.james;

final class Audio178000$18 implements Runnable {
	private final AudioItem item;
	private final Audio178000 outer$;

	Audio178000$18(final Audio178000 outer, AudioItem item) {
		this.outer$ = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer$.removeDialog(3);
		outer$.resetTrackInfo();
		outer$.prepareTrackInfo();
		outer$.trackInfoTitle = item.title;
		outer$.trackInfoArtist = "";
		outer$.trackInfoAlbum = "";
		outer$.trackInfoYear = "";
		outer$.trackInfoShoutcast = "";
		outer$.trackInfoDescription = item.description;
		outer$.updateTrackInfoViews();
		outer$.showingTrackInfo = true;
		outer$.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
