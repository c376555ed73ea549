/*
 * StreamInfoTask.ResultListener for one AudioItem of an Audio177916. Progress codes -3 and -1
 * store the reported html in the outer lastBadHtml, and the final result goes to showTrackInfo
 * together with the item.
 */
package pro.holy.bible.king.james;

final class Audio177916TrackLoadListener implements StreamInfoTask.ResultListener {
    final Audio177916 outer;
    final AudioItem item;

    Audio177916TrackLoadListener(final Audio177916 audio177916, final AudioItem audioItem) {
        outer = audio177916;
        item = audioItem;
    }

    @Override
    public final void onProgress(final String s, final int n) {
        if (n == -3 || n == -1) {
            outer.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(final StreamMetadata streamMetadata) {
        outer.showTrackInfo(item, streamMetadata);
    }
}
