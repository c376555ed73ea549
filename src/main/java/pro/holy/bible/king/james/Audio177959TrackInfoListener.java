/*
 * Receives a track's metadata and opens the track info dialog on the activity. A null result still
 * opens the dialog, with artist, album and year blank. The title and description always come from
 * the item, and the stream text is always cleared.
 */
package pro.holy.bible.king.james;

/** Handles gathering of track metadata. */
final class Audio177959TrackInfoListener
implements TrackInfoListener {
    Audio177959TrackInfoListener(Audio177959 audio,
                   AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    Audio177959 audio = null;
    AudioItem item = null;

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // We're done loading the track info
        audio.removeDialog(3);
        audio.trackInfoTask = null; audio.pendingTrackItem = null;

        audio.trackInfoTitle = item.title;

        // Non-null metadata is copied field by field as it is, so any of those fields may itself
        // be null or empty.
        if (metadata != null) {
            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }

        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoScrollY = 0;

        // Show the track info
        audio.showDialog(2);

        Analytics.logEvent("Audio",
                            "Show Track Info",
                            "MediaMetadata");
    }
}
