/*
 * Hands the result of a stream info lookup for one item to the activity's showTrackInfo. Progress
 * reports store their HTML on the activity only when the result code is -3 or -1.
 */
package pro.holy.bible.king.james;

final class Audio177922TrackLoadListener implements StreamInfoTask.ResultListener {

    final AudioItem item;
    final Audio177922 activity;

    Audio177922TrackLoadListener(Audio177922 audio177922, AudioItem audioitem) {
        activity = audio177922;
        item = audioitem;
    }

    @Override
    public final void onProgress(String html, int result) {
        if(result != -3 && result != -1)
            return;
        activity.lastBadTrackInfoHtml = html;
    }

    @Override
    public final void onResult(StreamMetadata trackMetadata) {
        activity.showTrackInfo(item, trackMetadata);
    }
}
