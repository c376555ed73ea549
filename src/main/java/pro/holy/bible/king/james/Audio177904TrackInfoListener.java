/*
 * Callback for a finished track info request on Audio177904: it removes dialog 3, clears infoTask,
 * and sets the item's title and description plus the metadata's artist, album and year. It then
 * marks the info as showing, shows dialog 2 scrolled to the top, and logs a MediaMetadata event.
 */
package pro.holy.bible.king.james;

final class Audio177904TrackInfoListener implements TrackInfoListener {
    final Audio177904 audio;
    final AudioItem item;

    Audio177904TrackInfoListener(Audio177904 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata meta) {
        audio.removeDialog(3);
        audio.infoTask = null;
        audio.trackInfoTitle = item.title;
        // A null metadata result still opens dialog 2, with artist, album and year set to empty
        // strings rather than null.
        if (meta != null) {
            audio.trackInfoArtist = meta.artist;
            audio.trackInfoAlbum = meta.album;
            audio.trackInfoYear = meta.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
