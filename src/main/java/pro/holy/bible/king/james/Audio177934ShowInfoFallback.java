/*
 * Opens dialog 2 with track info built from the AudioItem alone. Title and description come from
 * the item, artist, album, year and shoutcast are set to empty strings, and the scroll position is
 * reset to zero.
 */
package pro.holy.bible.king.james;

final class Audio177934ShowInfoFallback
implements Runnable {
    final Audio177934 activity;
    final AudioItem item;

    Audio177934ShowInfoFallback(Audio177934 audio177934, AudioItem audioItem) {
        this.activity = audio177934;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoScrollY = 0;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        // The event label keeps this path apart from the listener's "MediaMetadata" events.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
