package pro.holy.bible.king.james;

/**
 * Listens for stream metadata for one item on behalf of the outer player screen.
 */
class Audio178013TrackLoadListener implements StreamInfoTask.ResultListener
{
    final Audio178013 this$0;
    private final AudioItem val$item;
    
    Audio178013TrackLoadListener(final Audio178013 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public void onProgress(final String s, final int n) {
        // Result codes -3 and -1 mark the URL as bad; all other codes leave the last bad URL
        // unchanged.
        if (n == -3 || n == -1) {
            this.this$0.lastBadTrackUrl = s;
        }
    }
    
    @Override
    public void onResult(final StreamMetadata streamMetadata) {
        this.this$0.showShoutcastInfo(this.val$item, streamMetadata);
    }
}
