/*
 * Handles a failed metadata lookup by closing dialog 3, clearing infoTask, and filling the owner's
 * track-info fields from the item's title and description, with blank artist, album, year and
 * Shoutcast values. It then resets the scroll position, shows dialog 2 and logs the fallback to
 * Analytics.
 */
package pro.holy.bible.king.james;

final class TrackInfoFallbackRunnable implements Runnable {
    final Audio177931 owner;
    final AudioItem item;

    TrackInfoFallbackRunnable(Audio177931 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    // called when we failed to retrieve track metadata
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = this.item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
