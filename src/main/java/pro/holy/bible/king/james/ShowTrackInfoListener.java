/*
 * Receives track metadata, fills the track-info fields on the Audio177963 instance, then closes
 * dialog 3, refreshes the controls, shows dialog 2 and logs the event.
 */
package pro.holy.bible.king.james;

final class ShowTrackInfoListener implements TrackInfoListener {

    final Audio177963 audio;
    final AudioItem item;

    ShowTrackInfoListener(final Audio177963 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onTrackInfo(final TrackMetadata meta) {
        audio.removeDialog(3);

        audio.clearTrackInfoLoader();

        audio.trackInfoTitle = item.title;
        // A null meta yields empty artist, album and year, the same as the error path.
        if (meta != null) {
            audio.trackInfoArtist = meta.artist;
            audio.trackInfoAlbum = meta.album;
            audio.trackInfoYear = meta.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The comment field is always cleared here; no metadata value feeds it.
        audio.trackInfoComment = "";
        audio.trackInfoDescription = item.description;
        audio.prepareTrackInfo();

        audio.trackInfoRequested = true;
        audio.refreshControls();
        audio.showDialog(2);
        Analytics.logEvent("Audio",
                "Show Track Info",
        /* Metadata available label */
        "MediaMetadata");
    }

}
