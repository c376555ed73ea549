/*
 * Passes stream info task events on to Audio177904. Progress with error code -1 or -3 stores the
 * fetched HTML in lastBadHtml, and other codes are ignored. The final result goes to showTrackInfo
 * along with the item.
 */
package pro.holy.bible.king.james;

final class Audio177904TrackLoadListener implements StreamInfoTask.ResultListener {
    final Audio177904 audio;
    final AudioItem item;

    Audio177904TrackLoadListener(Audio177904 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onProgress(String html, int retrieveError) {
        switch (retrieveError) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }

    @Override
    public final void onResult(StreamMetadata result) {
        audio.showTrackInfo(item, result);
    }
}
