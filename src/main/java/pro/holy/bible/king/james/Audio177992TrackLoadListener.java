package pro.holy.bible.king.james;

/*
 * Keeps the reported station name for the states -3 and -1 and hands
 * stream metadata on to the activity.
 */
final class Audio177992TrackLoadListener implements StreamInfoTask.ResultListener
{

    final Audio177992 this$0;
    final AudioItem    val$item;


    Audio177992TrackLoadListener(Audio177992 audio177992, AudioItem audioitem)
    {
        this$0 = audio177992;
        val$item = audioitem;
    }


    @Override
    public final void onProgress(String stationName, int errorState)
    {
        // The station name is stored only for error states -3 and -1, and other states leave it
        // unchanged.
        if (errorState == -3 ||
                errorState == -1)
            this$0.lastBadHtml = stationName;
    }


    @Override
    public final void onResult(StreamMetadata streamMetadata)
    {
        this$0.showTrackInfo(val$item, streamMetadata);
    }
}
