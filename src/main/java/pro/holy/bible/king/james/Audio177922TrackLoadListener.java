package pro.holy.bible.king.james;

final class Audio177922TrackLoadListener implements StreamInfoTask.ResultListener {

    final AudioItem item;
    final Audio177922 this$0;

    Audio177922TrackLoadListener(Audio177922 audio177922, AudioItem audioitem) {
        this$0 = audio177922;
        item = audioitem;
    }

    @Override
    public final void onProgress(String html, int result) {
        // Only result codes -3 and -1 keep the returned HTML; all other results are ignored.
        if(result != -3 && result != -1)
            return;
        this$0.lastBadTrackInfoHtml = html;
    }

    @Override
    public final void onResult(StreamMetadata trackMetadata) {
        this$0.showTrackInfo(item, trackMetadata);
    }
}
