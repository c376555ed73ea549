/*
 * Result listener for a StreamInfoTask. It passes the finished StreamMetadata, with the AudioItem
 * it was built for, to the activity's showShoutcastInfo.
 */
package pro.holy.bible.king.james;

class Audio178013TrackLoadListener implements StreamInfoTask.ResultListener
{
    final Audio178013 activity;
    private final AudioItem item;
    
    Audio178013TrackLoadListener(final Audio178013 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onProgress(final String s, final int n) {
        // Only codes -3 and -1 store the reported string in lastBadTrackUrl; every other progress
        // code is ignored.
        if (n == -3 || n == -1) {
            this.activity.lastBadTrackUrl = s;
        }
    }
    
    @Override
    public void onResult(final StreamMetadata streamMetadata) {
        this.activity.showShoutcastInfo(this.item, streamMetadata);
    }
}
