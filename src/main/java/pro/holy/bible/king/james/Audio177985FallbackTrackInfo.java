/*
 * Fills the owner's track-info fields from the audio item alone, setting artist, album, year and
 * shoutcast to empty strings. It then clears the pending task and item, replaces dialog 3 with
 * dialog 2, and logs an analytics event labelled Error (AssetFileDescriptor).
 */
package pro.holy.bible.king.james;

final class Audio177985FallbackTrackInfo implements Runnable {
private final Audio177985 owner;
private final AudioItem item;
Audio177985FallbackTrackInfo(Audio177985 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
}
@Override
public final void run() {
    owner.removeDialog(3);
    owner.trackInfoTask = null; owner.pendingItem = null;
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

    Analytics.logEvent("Audio",
            "Show Track Info",
            "Error (AssetFileDescriptor)");
}
}
