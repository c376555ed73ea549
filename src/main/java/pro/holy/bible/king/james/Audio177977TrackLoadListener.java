/*
 * Listener for a stream info lookup on one item. The final metadata is passed with the item to the
 * activity's showTrackInfo, while selected progress errors leave their text in lastBadTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio177977TrackLoadListener implements StreamInfoTask.ResultListener {
    final Audio177977 activity;
    final AudioItem item;

    Audio177977TrackLoadListener(Audio177977 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onProgress(final String result, final int err) {
        // Only the error codes -3 and -1 are remembered
        if (err != -3 && err != -1) {
            return;
        }
        activity.lastBadTrackInfo = result;
    }

    @Override
    public final void onResult(final StreamMetadata sm) {
        activity.showTrackInfo(item, sm);
    }
}
