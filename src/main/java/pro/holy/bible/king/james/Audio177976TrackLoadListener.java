/*
 * Listener for a stream info lookup on one item. Progress reports with error code -1 or -3 store
 * their info text in lastBadTrackInfo, and the final metadata goes to handleStreamMetadata
 * together with the item.
 */
package pro.holy.bible.king.james;

final class Audio177976TrackLoadListener
        implements StreamInfoTask.ResultListener
{
    final Audio177976 owner;
    final AudioItem item;

    Audio177976TrackLoadListener(Audio177976 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onProgress(String info, int errorCode)
    {
        switch (errorCode)
        {
            case -1:
            case -3:
                owner.lastBadTrackInfo = info;
        }
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        owner.handleStreamMetadata(item, metadata);
    }
}
