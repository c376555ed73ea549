/*
 * Handles a failed track-info lookup by closing dialog 3, clearing the loader and showing dialog 2
 * with only the item's title and description, then logs the error path.
 */
package pro.holy.bible.king.james;

final class ShowTrackInfoErrorRunnable implements Runnable {

    final Audio177963 audio;
    final AudioItem item;

    ShowTrackInfoErrorRunnable(final Audio177963 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void run() {
        audio.removeDialog(3);

        audio.clearTrackInfoLoader();
        audio.refreshControls();
        audio.trackInfoTitle = item.title;
        // Artist, album, year and comment are blanked so values from a previous track do not show.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfo();
        audio.trackInfoRequested = true;
        audio.showDialog(2);
        Analytics.logEvent("Audio",
                "Show Track Info",
        "Error (AssetFileDescriptor)");
    }

}
