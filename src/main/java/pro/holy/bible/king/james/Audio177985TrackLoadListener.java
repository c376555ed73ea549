package pro.holy.bible.king.james;

/**
 * Listener that records the address of a failed stream load and passes loaded metadata on to the
 * owner.
 */
final class Audio177985TrackLoadListener implements
        StreamInfoTask.ResultListener {
private final Audio177985 owner;
private final AudioItem item;
Audio177985TrackLoadListener(Audio177985 owner,
        AudioItem item) {
    this.owner = owner;
    this.item = item;
}
@Override
public final void onProgress(final String url,
        final int code) {
    // Only the codes ERROR_PARSE and ERROR_CONNECTION store the address; every other code leaves
    // lastBadHtml as it was.
    if (code != StreamInfoTask.ERROR_PARSE && code != StreamInfoTask.ERROR_CONNECTION) {
        return;
    }
    owner.lastBadHtml = url;
}
@Override
public final void onResult(final StreamMetadata metadata) {
    owner.showTrackInfo(item, metadata);
}
}
