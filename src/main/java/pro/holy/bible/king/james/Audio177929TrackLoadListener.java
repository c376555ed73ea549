/*
 * Receives stream info results for one item: progress codes that mark a parse or connection error
 * record the URL on the owner, and the final metadata goes to owner.showTrackInfo together with
 * the item.
 */
package pro.holy.bible.king.james;

final class Audio177929TrackLoadListener implements StreamInfoTask.ResultListener {
    final Audio177929 owner;
    final AudioItem item;

    Audio177929TrackLoadListener(final Audio177929 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onProgress(final String url, final int code) {
        // Only these two codes mark the URL as bad
        if (code == StreamInfoTask.ERROR_PARSE || code == StreamInfoTask.ERROR_CONNECTION) {
            // Each such error overwrites the previously recorded URL, so only the latest one is
            // kept.
            owner.lastBadHtmlUrl = url;
        }
    }

    @Override
    public final void onResult(final StreamMetadata md) {
        owner.showTrackInfo(item, md);
    }
}
