package pro.holy.bible.king.james;

final class AudioTrackLoadListener implements StreamInfoTask.ResultListener {

    final Audio177963 audio;
    final AudioItem item;

    AudioTrackLoadListener(final Audio177963 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override public final void onProgress(final String error, final int errorCode) {
        // Only error codes ERROR_PARSE and ERROR_CONNECTION are recorded. Any other code is ignored and trackInfoError
        // keeps its last value.
        switch (errorCode) {

        case StreamInfoTask.ERROR_PARSE:
        case StreamInfoTask.ERROR_CONNECTION:
                audio.trackInfoError = error;
                break;

        }
    }

    @Override public final void onResult(final StreamMetadata meta) {
       audio.showTrackDetails(item, meta);
    }

}
