/*
 * Listener for a stream info task on one item: it stores the URL in lastBadHtml for certain
 * progress codes and passes the final metadata to showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio177978TrackLoadListener implements StreamInfoTask.ResultListener {
    final Audio177978 activity;
    final AudioItem item;

    Audio177978TrackLoadListener(Audio177978 context, AudioItem track) {
        this.activity = context;
        this.item = track;
    }

    @Override
    public final void onProgress(String url, int error) {
        // Only codes -3 and -1 store the URL.
        if (error == -3 || error == -1) {
            this.activity.lastBadHtml = url;
        }
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        this.activity.showTrackInfo(this.item, metadata);
    }
}
