package pro.holy.bible.king.james;

/**
 * Receives the outcome of a media retrieval for one track and hands a successful result back to
 * the owning activity.
 */
final class Audio177904$16 implements MediaRetriever.ResultListener {
    final Audio177904 audio;
    final AudioItem item;

    Audio177904$16(Audio177904 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onRetrieveError(String html, int retrieveError) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code is
        // ignored.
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
    public final void onResult(MediaResult result) {
        Audio177904.access$3100(audio, item, result);
    }
}
