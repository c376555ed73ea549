/*
 * Listener for one item's stream info lookup. Progress codes -3 and -1 store the progress text in
 * the activity's lastBadHtml, and every other code is ignored. The final metadata is passed, with
 * the item, to the activity's showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio177927TrackLoadListener
    implements StreamInfoTask.ResultListener
{

    final Audio177927 outer;
    final AudioItem item;

    @Override
    public final void onProgress(String text, int code)
    {
        if (code == -3 || code == -1)
        {
            outer.lastBadHtml = text;
            return;
        }
        else
        {
            return;
        }
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata)
    {
        outer.showTrackInfo(item, streamMetadata);
    }

    Audio177927TrackLoadListener(Audio177927 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
