/*
 * Listener for a StreamInfoTask: data reported with code -3 or -1 is kept as lastBadHtml, and the
 * final StreamMetadata goes to showTrackInfo with this AudioItem.
 */
package pro.holy.bible.king.james;

final class Audio177955TrackLoadListener implements StreamInfoTask.ResultListener {
    final Audio177955 audio;
    final AudioItem audioItem;

    Audio177955TrackLoadListener(Audio177955 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onProgress(String data, int error) {
        // Any other code, zero included, leaves lastBadHtml as it was.
        if (error == -3 || error == -1) {
            this.audio.lastBadHtml = data;
        }
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata) {
        this.audio.showTrackInfo(this.audioItem, streamMetadata);
    }
}
