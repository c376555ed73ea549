package pro.holy.bible.king.james;

/*
 * Keeps the reported station name for the states -3 and -1 and hands
 * stream metadata on to the activity.
 */
final class Audio177992TrackLoadListener implements StreamInfoTask.ResultListener
{

    final Audio177992 activity;
    final AudioItem    item;


    Audio177992TrackLoadListener(Audio177992 audio177992, AudioItem audioitem)
    {
        activity = audio177992;
        item = audioitem;
    }


    /**
     * A later -3 or -1 overwrites the value kept by an earlier call.
     */
    @Override
    public final void onProgress(String stationName, int errorState)
    {
        // The station name is stored only for error states -3 and -1, and other states leave it
        // unchanged.
        if (errorState == -3 ||
                errorState == -1)
            activity.lastBadHtml = stationName;
    }


    /**
     * Pairs the result with the item given at construction, so it goes to the item it was
     * requested for.
     */
    @Override
    public final void onResult(StreamMetadata streamMetadata)
    {
        activity.showTrackInfo(item, streamMetadata);
    }
}
