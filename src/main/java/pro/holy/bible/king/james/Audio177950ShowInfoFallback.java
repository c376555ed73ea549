/*
 * Runnable that shows Audio177950's track info dialog 2 using only the item's title and
 * description. It removes dialog 3 first, clears trackInfoTask, empties artist, album, year and
 * shoutcast, resets the scroll offset and logs the AssetFileDescriptor error label.
 */
package pro.holy.bible.king.james;

final class Audio177950ShowInfoFallback implements Runnable {
    private final Audio177950 owner;
    private final AudioItem item;

    Audio177950ShowInfoFallback(Audio177950 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
