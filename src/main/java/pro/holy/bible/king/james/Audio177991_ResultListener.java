/*
 * Receives StreamInfoTask callbacks for one AudioItem on behalf of an Audio177991: it stores the
 * failing address in lastBad7Html on parse or connection errors and passes the metadata to
 * showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio177991_ResultListener implements
        StreamInfoTask.ResultListener {

    final Audio177991 owner;
    final AudioItem item;

    Audio177991_ResultListener(Audio177991 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onProgress(String url, int code) {
        // The address is kept only for codes ERROR_PARSE and ERROR_CONNECTION.
        if (code == StreamInfoTask.ERROR_PARSE || code == StreamInfoTask.ERROR_CONNECTION) {
            owner.lastBad7Html = url;
        }
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }
}
