package pro.holy.bible.king.james;

final class ShowTrackInfoListener implements TrackInfoListener {
	
	private final Audio178015 owner;
	private final AudioItem item;
	
	ShowTrackInfoListener(final Audio178015 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoLoaded(final TrackMetadata metadata) {
		// Dialog 3 is removed before dialog 2 is shown. Dialog ids 3 and 2 must match those used
		// in Audio178015.
		owner.removeDialog(3);
		owner.resetTrackInfoLoading();
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else owner.trackInfoArtist = owner.trackInfoAlbum = owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoViews();
		owner.showingTrackInfo = true;
		// Here the dialog is prepared after the views are filled, which is the reverse of
		// ShowTrackInfoRunnable.
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
