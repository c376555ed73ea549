package pro.holy.bible.king.james;

/*
 * Keeps the reported station name for the states -3 and -1 and hands
 * stream metadata on to the activity.
 */
final class Audio177992$16 implements StreamMetadataReader.TrackLoadListener
{

    final Audio177992 this$0;
    final AudioItem    val$item;


    Audio177992$16(Audio177992 audio177992, AudioItem audioitem)
    {
        this$0 = audio177992;
        val$item = audioitem;
    }


    @Override
    public final void onStateChanged(String stationName, int errorState)
    {
        // The station name is stored only for error states -3 and -1, and other states leave it
        // unchanged.
        if (errorState == -3 ||
                errorState == -1)
            this$0.stationName = stationName;
    }


    @Override
    public final void onMetadata(StreamMetadata streamMetadata)
    {
        Audio177992.access$3100(this$0, val$item, streamMetadata);
    }
}
