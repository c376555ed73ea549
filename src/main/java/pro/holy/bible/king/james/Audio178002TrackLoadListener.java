/*
 * Forwards a stream-info task's callbacks for one item to the activity, passing the result and the
 * item to showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio178002TrackLoadListener implements StreamInfoTask.ResultListener {
    final Audio178002 audio;

    final AudioItem item;

    Audio178002TrackLoadListener(final Audio178002 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onProgress(final String html, final int errorCode) {

        // Codes other than -3 and -1 match no case, so lastBadHtml keeps its old value.
        switch (errorCode) {
        case -3:
            // Intentional fall through
        case -1:
            audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(final StreamMetadata streamMetadata) {
        audio.showTrackInfo(item, streamMetadata);
    }
}
