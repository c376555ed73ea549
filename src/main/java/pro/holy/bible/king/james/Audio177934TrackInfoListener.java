package pro.holy.bible.king.james;

final class Audio177934TrackInfoListener
implements TrackInfoListener {
    final Audio177934 this$0;
    final AudioItem val$item;

    Audio177934TrackInfoListener(Audio177934 audio177934, AudioItem audioItem) {
        this.this$0 = audio177934;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTask = null;
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackMetadata != null) {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
