/*
 * Runnable that clears the activity's pending track info request and fills the info fields from
 * the item alone, with artist, album, year and shoutcast left empty. It resets the scroll offset,
 * marks the info as showing, opens dialog 2 and logs the asset file error event.
 */
package pro.holy.bible.king.james;

final class Audio177977ShowInfoFallback implements Runnable {
    final Audio177977 activity;
    final AudioItem item;

    Audio177977ShowInfoFallback(Audio177977 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.pendingItem = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent(
                "Audio",
                "Show Track Info",
                "Error (AssetFileDescriptor)");
    }
}
