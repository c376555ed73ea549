/*
 * Opens dialog 2 with track info taken only from the AudioItem. Title and description come from
 * the item, artist, album, year and shoutcast are empty strings, and the task reference and scroll
 * position are cleared.
 */
package pro.holy.bible.king.james;

final class Audio177937ShowInfoFallback implements Runnable
{
    final Audio177937 activity;
    final AudioItem item;
    
    Audio177937ShowInfoFallback(final Audio177937 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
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
        // This label differs from the metadata listener's "MediaMetadata", which separates the two
        // paths in the log.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
