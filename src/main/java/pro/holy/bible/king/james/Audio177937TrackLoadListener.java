/*
 * Links a StreamInfoTask to the activity for one AudioItem. The result goes to showTrackInfo with
 * that item, and any response reported with code -3 or -1 is stored in lastBadHtml.
 */
package pro.holy.bible.king.james;

final class Audio177937TrackLoadListener implements StreamInfoTask.ResultListener
{
    final Audio177937 activity;
    final AudioItem item;
    
    Audio177937TrackLoadListener(final Audio177937 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onProgress(final String response, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            // Each such report replaces the one stored before it.
            this.activity.lastBadHtml = response;
        }
    }
    
    @Override
    public final void onResult(final StreamMetadata streamMetadata) {
        this.activity.showTrackInfo(this.item, streamMetadata);
    }
}
