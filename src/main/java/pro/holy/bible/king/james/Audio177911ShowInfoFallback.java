/*
 * Runnable that fills an Audio177911's track-info fields from one AudioItem alone. It removes
 * dialog 3, drops trackInfoTask and keeps the item's title and description. It empties artist,
 * album, year and shoutcast, resets the scroll, flags the info as showing, opens dialog 2 and logs
 * the event under an AssetFileDescriptor error label.
 */
package pro.holy.bible.king.james;

final class Audio177911ShowInfoFallback implements Runnable {

    final Audio177911 outer;
    
    final AudioItem item;

    Audio177911ShowInfoFallback(final Audio177911 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = ""; 
        outer.trackInfoAlbum = ""; 
        outer.trackInfoYear = ""; 
        outer.trackInfoShoutcast = ""; 
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
