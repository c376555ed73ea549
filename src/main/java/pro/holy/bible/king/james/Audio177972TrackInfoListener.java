package pro.holy.bible.king.james;

final class Audio177972TrackInfoListener implements TrackInfoListener {
    private final Audio177972 owner;

    private final AudioItem item;

    Audio177972TrackInfoListener(Audio177972 activity, AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(TrackMetadata metadata) {
        // Dialog 3 is removed before dialog 2 is shown, and the lookup is cleared first.
        owner.removeDialog(3);
        owner.trackInfoTask = null; owner.pendingTrackItem = null;

        // get some basic metadata
        owner.trackInfoTitle = item.title;

        // get track info from metadata or set all blank
        if (metadata != null) {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // This path never has shoutcast info, so the field is always cleared.
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;
        // Runs after the title and description are set and before the location dialog is reset.
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;

        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
