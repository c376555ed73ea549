/*
 * Shows track info for one item. It closes dialog 3 and clears infoTask, then takes artist, album
 * and year from the metadata. Title and description always come from the item, Shoutcast is always
 * blank, and it then shows dialog 2 and logs to Analytics.
 */
package pro.holy.bible.king.james;

final class TrackInfoMetadataListener implements TrackInfoListener {
    final Audio177931 owner;
    final AudioItem item;

    TrackInfoMetadataListener(Audio177931 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = this.item.title;
        // Null metadata still shows the dialog, with empty artist, album and year.
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = this.item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
