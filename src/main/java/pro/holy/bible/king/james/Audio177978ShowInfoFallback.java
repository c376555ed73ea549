/*
 * Runnable that shows track info from the item alone: it removes dialog 3, resets and readies the
 * info fields, fills title and description from the item, and opens dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio177978ShowInfoFallback implements Runnable {
    final Audio177978 activity;
    final AudioItem item;

    Audio177978ShowInfoFallback(Audio177978 context, AudioItem track) {
        this.activity = context;
        this.item = track;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.prepareTrackInfoDialog();
        this.activity.infoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked, and the event is logged as an
        // AssetFileDescriptor error.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.populateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
