package pro.holy.bible.king.james;

/**
 * Fallback when the track file cannot be opened: it shows the title and description only and
 * records the failure.
 */
class Audio178013ShowInfoFallback implements Runnable
{
    final Audio178013 this$0;
    private final AudioItem val$item;
    
    Audio178013ShowInfoFallback(final Audio178013 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfo();
        this.this$0.updateTrackInfoVisibility();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
