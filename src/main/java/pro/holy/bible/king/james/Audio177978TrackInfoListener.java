package pro.holy.bible.king.james;

/**
 * Shows the track info dialog from media metadata, blanking artist, album and year when none was
 * found.
 */
final class Audio177978TrackInfoListener implements TrackInfoListener {
    final Audio177978 this$0;
    final AudioItem val$track;

    Audio177978TrackInfoListener(Audio177978 context, AudioItem track) {
        this.this$0 = context;
        this.val$track = track;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // Dialog 3 is dismissed before dialog 2 is shown so both are never open together.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.infoTitle = this.val$track.title;
        if (metadata != null) {
            this.this$0.infoArtist = metadata.artist;
            this.this$0.infoAlbum = metadata.album;
            this.this$0.infoYear = metadata.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // Local media has no stream data, so this field is always cleared.
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$track.description;
        this.this$0.populateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
