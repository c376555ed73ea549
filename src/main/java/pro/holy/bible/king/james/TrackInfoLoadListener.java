package pro.holy.bible.king.james;

/**
 * Receives the result of loading a track's stream metadata for the owning screen.
 */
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
    public final void onProgress(String fileContent, int errorCode) {
        // Only error codes ERROR_PARSE and ERROR_CONNECTION keep the returned content; other errors are ignored.
        if (errorCode == StreamInfoTask.ERROR_PARSE || errorCode == StreamInfoTask.ERROR_CONNECTION) {
            owner.lastBadHtml = fileContent;
            return;
        }
    }
}
