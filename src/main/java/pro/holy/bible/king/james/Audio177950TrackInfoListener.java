/*
 * Metadata listener for Audio177950. It removes dialog 3, forgets trackInfoTask, sets the title
 * and description from the item and artist, album and year from the metadata, then opens dialog 2
 * scrolled to the top and logs the MediaMetadata label.
 */
package pro.holy.bible.king.james;

final class Audio177950TrackInfoListener implements TrackInfoListener {

	final Audio177950 owner;
    final AudioItem item;

    Audio177950TrackInfoListener(Audio177950 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata tm) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // A null TrackMetadata leaves artist, album and year as empty strings, so the dialog shows
        // no stale values from a previous request.
        if(tm != null) {
            owner.trackInfoArtist = tm.artist;
            owner.trackInfoAlbum = tm.album;
            owner.trackInfoYear = tm.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
