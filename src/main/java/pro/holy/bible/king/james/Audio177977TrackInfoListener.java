package pro.holy.bible.king.james;

final class Audio177977TrackInfoListener implements TrackInfoListener {
    final Audio177977 this$0;
    final AudioItem item$0;

    Audio177977TrackInfoListener(Audio177977 audio, AudioItem item) {
        this$0 = audio;
        item$0 = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata metadata) {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null; this$0.pendingItem = null;
        this$0.trackInfoTitle = item$0.title;
        if (metadata != null) {
            this$0.trackInfoArtist = metadata.artist;
            this$0.trackInfoAlbum = metadata.album;
            this$0.trackInfoYear = metadata.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item$0.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // Runs before showDialog(2) so the dialog opens with the fields already set.
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
        Analytics.logEvent(
                "Audio",
                "Show Track Info",
                "MediaMetadata");
    }
}
