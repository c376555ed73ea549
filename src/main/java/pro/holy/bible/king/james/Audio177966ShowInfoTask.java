package pro.holy.bible.king.james;

final class Audio177966ShowInfoTask implements Runnable {
	
	final Audio177966 owner;
	final AudioItem item;
	
	Audio177966ShowInfoTask(Audio177966 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio177966.resetTrackInfo(owner);
		Audio177966.updateTrackInfoPanel(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio177966.refreshTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
