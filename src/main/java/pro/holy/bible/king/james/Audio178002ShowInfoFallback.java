/*
 * Builds the track-info state from the item alone: it clears infoTask and takes title and
 * description from the item. It empties artist, album, year and shoutcast, then opens dialog 2 and
 * logs the error label.
 */
package pro.holy.bible.king.james;

final class Audio178002ShowInfoFallback implements Runnable {
    final Audio178002 audio;

    final AudioItem item;

    Audio178002ShowInfoFallback(final Audio178002 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {

        audio.removeDialog(3);

        audio.infoTask = null;

        audio.trackInfoScrollY = 0;

        audio.trackInfoTitle = item.title;

        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;

        audio.showingTrackInfo = true;

        // Runs after every field is set, so anything reading them while dialog 2 opens sees this
        // item's values.
        audio.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
