package pro.holy.bible.king.james;

final class Audio177922TrackInfoListener implements TrackInfoListener {

    final AudioItem item;
    final Audio177922 this$0;

    Audio177922TrackInfoListener(Audio177922 audio177922, AudioItem audioitem) {
        this$0 = audio177922;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        // The progress dialog is removed before the info dialog is shown so the two never stack.
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.trackInfoTitle = item.title;
        // Without metadata the fields are set to empty strings instead of null, so the dialog
        // shows blanks.
        if(trackMetadata != null) {
            this$0.trackInfoArtist = trackMetadata.artist;
            this$0.trackInfoAlbum = trackMetadata.album;
            this$0.trackInfoYear = trackMetadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.refreshControls();
        this$0.showDialog(2);
        // The event label tells this path apart from the AssetFileDescriptor fallback.
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
