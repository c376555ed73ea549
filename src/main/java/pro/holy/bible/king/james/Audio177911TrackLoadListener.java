/*
 * StreamInfoTask.ResultListener for one AudioItem of an Audio177911. Progress positions -3 and -1
 * store the reported html in the outer lastBadHtml, and the final result goes to showTrackInfo
 * together with the item.
 */
package pro.holy.bible.king.james;

final class Audio177911TrackLoadListener implements StreamInfoTask.ResultListener {

    final Audio177911 outer;
    
    final AudioItem item;
    
    Audio177911TrackLoadListener(final Audio177911 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onProgress(final String html, final int position) {

        if (position == -3 || position == -1) {
            outer.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(final StreamMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }
}
