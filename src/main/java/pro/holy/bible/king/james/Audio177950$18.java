package pro.holy.bible.king.james;

final class Audio177950$18 implements Runnable {
    private final Audio177950 owner;
    private final AudioItem item;

    Audio177950$18(Audio177950 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        // Cleared before filling, unlike the metadata path which clears after.
        owner.clearPendingTrackInfo();
        owner.trackInfoTitle = item.title;
        // Only the item's own title and description are known on this path, so the other fields
        // are blanked.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
