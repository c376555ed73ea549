package pro.holy.bible.king.james;

final class Audio177977$16 implements StreamInfoTask2.TrackLoadListener {
    final Audio177977 this$0;
    final AudioItem item$0;

    Audio177977$16(Audio177977 audio, AudioItem item) {
        this$0 = audio;
        item$0 = item;
    }

    @Override
    public final void onLoadError(final String result, final int err) {
        // Only the error codes -3 and -1 are remembered
        if (err != -3 && err != -1) {
            return;
        }
        this$0.lastBadTrackInfo = result;
    }

    @Override
    public final void onLoaded(final StreamMetadata sm) {
        // Passes the loaded metadata and the item back to the activity.
        Audio177977.access$3100(this$0, item$0, sm);
    }
}
