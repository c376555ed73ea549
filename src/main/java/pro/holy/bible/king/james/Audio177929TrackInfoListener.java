/*
 * Receives track metadata for an item and fills the owner's track-info fields: title and
 * description always come from the item, artist, album and year from the metadata. It closes
 * progress dialog 3, binds the fields, refreshes, shows dialog 2 and logs the event.
 */
package pro.holy.bible.king.james;

final class Audio177929TrackInfoListener implements TrackInfoListener {
    final Audio177929 owner;
    final AudioItem item;

    Audio177929TrackInfoListener(final Audio177929 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata md) {
        // Remove the track info progress dialog
        owner.removeDialog(3);

        owner.clearTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with empty strings rather than nulls for the
        // metadata fields.
        if (md != null) {
            owner.trackInfoArtist = md.artist;
            owner.trackInfoAlbum = md.album;
            owner.trackInfoYear = md.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = ""; //$NON-NLS-1$
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfo();
        owner.showingTrackInfo = true;
        owner.refreshTrackInfo();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
