package pro.holy.bible.king.james;

/**
 * Fills in the track info fields from media metadata and then shows the info dialog.
 */
class Audio178013TrackInfoListener implements TrackInfoListener
{
    final Audio178013 this$0;
    private final AudioItem val$item;
    
    Audio178013TrackInfoListener(final Audio178013 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void onTrackInfo(final TrackMetadata showTrackInfoFailed) {
        // The dialog is removed and the old info hidden before the fields are replaced, so stale
        // values are not shown.
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfo();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no metadata the fields are cleared to empty strings instead of keeping the previous
        // track's values.
        if (showTrackInfoFailed != null) {
            this.this$0.trackInfoArtist = showTrackInfoFailed.artist;
            this.this$0.trackInfoAlbum = showTrackInfoFailed.album;
            this.this$0.trackInfoYear = showTrackInfoFailed.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoVisibility();
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
