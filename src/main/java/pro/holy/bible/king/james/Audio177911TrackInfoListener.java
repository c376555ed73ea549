/*
 * TrackInfoListener that turns the metadata for one AudioItem into the Audio177911 track-info
 * display. It removes dialog 3, drops trackInfoTask and takes the title and description from the
 * item. It then resets the scroll, flags the info as showing, opens dialog 2 and logs a
 * MediaMetadata event.
 */
package pro.holy.bible.king.james;

final class Audio177911TrackInfoListener implements TrackInfoListener {

    final Audio177911 outer;
    
    final AudioItem item;

    Audio177911TrackInfoListener(final Audio177911 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata metadata) {

        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year in place of
        // values.
        if (metadata != null) {
            outer.trackInfoArtist = metadata.artist;
            outer.trackInfoAlbum = metadata.album;
            outer.trackInfoYear =metadata.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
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
