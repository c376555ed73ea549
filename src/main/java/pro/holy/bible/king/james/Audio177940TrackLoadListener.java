/*
 * Stream info listener for one Audio177940 activity and AudioItem. Progress codes -3 and -1 store
 * their text in the activity's lastBadHtml, and the final StreamMetadata goes, with the item, to
 * the activity's showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio177940TrackLoadListener implements StreamInfoTask.ResultListener
{
    final Audio177940 activity;
    final AudioItem item;

    Audio177940TrackLoadListener(Audio177940 audio, AudioItem a)
    {
        activity = audio;
        item = a;
    }

    @Override
    public final void onProgress(String s, int i)
    {
        if (i == -3 || i == -1)
            activity.lastBadHtml = s;
    }

    @Override
    public final void onResult(StreamMetadata mediaresult)
    {
        activity.showTrackInfo(item, mediaresult);
    }
}
