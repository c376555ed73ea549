package pro.holy.bible.king.james;

/**
 * Receives TrackMetadata for one AudioItem and shows it in the owning Audio177991's track-info
 * fields: it closes dialog 3, clears the pending task, takes the title and description from the
 * item, then shows dialog 2 and logs the event.
 */
final class Audio177991_TrackInfoListener implements TrackInfoListener {
    final Audio177991 owner;
    final AudioItem item;

    Audio177991_TrackInfoListener(Audio177991 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoTitle = item.title;
        // Null metadata still opens the dialog, with artist, album and year blank, so the item's
        // title and description are shown anyway.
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
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
