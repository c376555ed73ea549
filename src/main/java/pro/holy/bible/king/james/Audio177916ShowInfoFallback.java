/*
 * Runnable that fills an Audio177916's track-info fields from one AudioItem alone. It removes
 * dialog 3, drops infoTask, keeps the item's title and description, resets the scroll, flags the
 * info as showing, opens dialog 2 and logs an AssetFileDescriptor error event.
 */
package pro.holy.bible.king.james;

final class Audio177916ShowInfoFallback implements Runnable {
    final Audio177916 outer;
    final AudioItem item;

    Audio177916ShowInfoFallback(final Audio177916 audio177916, final AudioItem audioItem) {
        outer = audio177916;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        // The chained assignment sets year, artist and album all to the empty string.
        outer.trackInfoAlbum = (outer.trackInfoArtist = (outer.trackInfoYear = ""));
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
