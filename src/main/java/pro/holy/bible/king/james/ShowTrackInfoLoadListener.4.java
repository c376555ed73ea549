package pro.holy.bible.king.james;

final class ShowTrackInfoLoadListener implements StreamMetadataLoader.TrackLoadListener {
	
	private final Audio178015 owner;
	private final AudioItem item;
	
	ShowTrackInfoLoadListener(final Audio178015 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(final StreamMetadata metadata) {
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(final String url, final int errorType) {
		// Only error types -3 and -1 record the URL; other errors are ignored.
		if ((errorType == -3) || (errorType == -1)) {
			// lastBadUrl lets the owner see which stream URL failed.
			owner.lastBadUrl = url;
		}
	}
}
