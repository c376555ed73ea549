package pro.holy.bible.king.james;

/**
 * Track load listener for one item; only metadata is forwarded, and errors just keep the returned
 * text.
 */
final class Audio177916$16 implements StreamMetadataReader.TrackLoadListener {
    final Audio177916 outer;
    final AudioItem val$item;

    Audio177916$16(final Audio177916 audio177916, final AudioItem audioItem) {
        outer = audio177916;
        val$item = audioItem;
    }

    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 store the text in lastBadHtml; other codes are ignored.
        if (n == -3 || n == -1) {
            outer.lastBadHtml = s;
        }
    }

    @Override
    public final void onMetadata(final StreamMetadata streamMetadata) {
        Audio177916.access$3100(outer, val$item, streamMetadata);
    }
}
