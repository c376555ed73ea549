/*
 * On a metadata callback for one item, closes dialog 3 and clears infoTask. It fills the
 * activity's track-info fields, taking title and description from the item and artist, album and
 * year from the metadata when present, then opens dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio178002TrackInfoListener implements TrackInfoListener {
    final Audio178002 audio;

    final AudioItem item;

    Audio178002TrackInfoListener(final Audio178002 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata metadata) {

        audio.removeDialog(3);

        audio.infoTask = null;

        audio.trackInfoTitle = item.title;

        // With null metadata the three fields become empty strings rather than keeping the
        // previous track's values.
        if (null != metadata) {

            audio.trackInfoArtist = metadata.artist;
            audio.trackInfoAlbum = metadata.album;
            audio.trackInfoYear = metadata.year;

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
