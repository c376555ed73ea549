/*
 * Receives a StreamInfoTask's callbacks for one AudioItem. The final StreamMetadata goes, with the
 * item, to the activity's postTrackInfo, and each progress report carries a response and a code.
 */
package pro.holy.bible.king.james;

final class Audio177934TrackLoadListener
implements StreamInfoTask.ResultListener {
    final Audio177934 activity;
    final AudioItem item;

    Audio177934TrackLoadListener(Audio177934 audio177934, AudioItem audioItem) {
        this.activity = audio177934;
        this.item = audioItem;
    }

    @Override
    public final void onProgress(String html, int code) {
        // the response is only kept for the codes -3 and -1
        switch (code) {
            case -3:
            case -1: {
                // A later -3 or -1 report overwrites the earlier one, so only the latest response
                // is kept.
                this.activity.lastBadHtml = html;
            }
        }
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        this.activity.postTrackInfo(this.item, streamMetadata);
    }
}
