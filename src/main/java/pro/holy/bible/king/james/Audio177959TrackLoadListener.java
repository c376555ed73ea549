/*
 * Routes a stream info lookup to the activity: response codes -3 and -1 keep the returned html in
 * lastBadHtml, and the final metadata goes to showTrackInfo for the given item.
 */
package pro.holy.bible.king.james;

/** Handles gathering of stream track metadata. */
final class Audio177959TrackLoadListener
implements StreamInfoTask.ResultListener {
    Audio177959TrackLoadListener(Audio177959 audio,
                   AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    Audio177959 audio = null;
    AudioItem item = null;

    @Override
    public final void onProgress(String html, int responseCode) {
        if (-3 == responseCode
            || -1 == responseCode) {
            audio.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }
}
