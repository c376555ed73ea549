/*
 * Receives a StreamInfoTask result for one audio item and passes the metadata to the owner's
 * showTrackInfo. Progress codes are filtered, so only parse and connection errors record the
 * stream's URL in lastBadHtml.
 */
package pro.holy.bible.king.james;

final class TrackInfoLoadListener implements StreamInfoTask.ResultListener {
    final Audio177931 owner;
    final AudioItem item;

    TrackInfoLoadListener(Audio177931 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        owner.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onProgress(String url, int code) {
        // Only error codes ERROR_PARSE and ERROR_CONNECTION keep the stream's address; other errors
        // are ignored.
        if (code == StreamInfoTask.ERROR_PARSE || code == StreamInfoTask.ERROR_CONNECTION) {
            owner.lastBadHtml = url;
            return;
        }
    }
}
