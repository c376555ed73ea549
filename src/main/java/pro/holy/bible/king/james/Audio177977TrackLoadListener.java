package pro.holy.bible.king.james;

final class Audio177977TrackLoadListener implements StreamInfoTask.ResultListener {
    final Audio177977 this$0;
    final AudioItem item$0;

    Audio177977TrackLoadListener(Audio177977 audio, AudioItem item) {
        this$0 = audio;
        item$0 = item;
    }

    @Override
    public final void onProgress(final String result, final int err) {
        // Only the error codes -3 and -1 are remembered
        if (err != -3 && err != -1) {
            return;
        }
        this$0.lastBadTrackInfo = result;
    }

    @Override
    public final void onResult(final StreamMetadata sm) {
        // Passes the loaded metadata and the item back to the activity.
        this$0.showTrackInfo(item$0, sm);
    }
}
