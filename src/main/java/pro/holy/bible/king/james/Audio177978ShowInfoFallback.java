package pro.holy.bible.king.james;

/**
 * Fallback when the asset cannot be read: shows the dialog with only the track's own title and
 * description.
 */
final class Audio177978ShowInfoFallback implements Runnable {
    final Audio177978 this$0;
    final AudioItem val$track;

    Audio177978ShowInfoFallback(Audio177978 context, AudioItem track) {
        this.this$0 = context;
        this.val$track = track;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 before showing dialog 2 with the reduced info.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.infoTitle = this.val$track.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.val$track.description;
        this.this$0.populateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
