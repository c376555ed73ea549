/*
 * TrackInfoListener that turns the metadata for one AudioItem into the Audio177916 track-info
 * display. It removes dialog 3, drops infoTask and takes the title and description from the item.
 * It then resets the scroll, flags the info as showing, opens dialog 2 and logs a MediaMetadata
 * event.
 */
package pro.holy.bible.king.james;

final class Audio177916TrackInfoListener implements TrackInfoListener {
    final Audio177916 outer;
    final AudioItem item;

    Audio177916TrackInfoListener(final Audio177916 audio177916, final AudioItem audioItem) {
        outer = audio177916;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackMetadata) {
        outer.removeDialog(3);
        outer.infoTask = null;
        outer.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            outer.trackInfoArtist = trackMetadata.artist;
            outer.trackInfoAlbum = trackMetadata.album;
            outer.trackInfoYear = trackMetadata.year;
        } else {
            // A null result still opens the dialog; the chained assignment sets year, artist and
            // album all to the empty string.
            outer.trackInfoAlbum = (outer.trackInfoArtist = (outer.trackInfoYear = ""));
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
