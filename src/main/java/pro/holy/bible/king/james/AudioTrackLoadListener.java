package pro.holy.bible.king.james;

final class AudioTrackLoadListener implements StreamInfoTask.ResultListener {

    final Audio177963 audio;
    final AudioItem item;

    AudioTrackLoadListener(final Audio177963 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onProgress(final String url, final int code) {
        // Only error codes ERROR_PARSE and ERROR_CONNECTION are recorded. Any other code is ignored
        // and trackInfoError keeps its last value.
        switch (code) {

        case StreamInfoTask.ERROR_PARSE:
        case StreamInfoTask.ERROR_CONNECTION:
                audio.trackInfoError = url;
                break;

        }
    }

    @Override public final void onResult(final StreamMetadata meta) {
       audio.showTrackDetails(item, meta);
    }

}
