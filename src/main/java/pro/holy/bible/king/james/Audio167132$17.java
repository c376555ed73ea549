package pro.holy.bible.king.james;

/**
 * Fills the track-info fields from loaded metadata and then shows dialog 2 in place of dialog 3.
 */
final class Audio167132$17 implements MetadataCallback {
    final Audio167132 audio;
    final AudioItem item;

    Audio167132$17(Audio167132 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata meta) {
        audio.removeDialog(3);
        Audio167132.access$5000(audio);
        audio.trackInfoTitle = item.title;
        // A null metadata result still opens the dialog, with artist, album and year left as empty
        // strings.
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
        Audio167132.access$4700(audio);
        audio.showingTrackInfo = true;
        Audio167132.access$5300(audio);
        // The fields are set before showDialog so that the dialog reads the new values.
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
