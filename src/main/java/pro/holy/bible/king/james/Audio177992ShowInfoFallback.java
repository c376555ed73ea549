package pro.holy.bible.king.james;

/*
 * Shows the track info dialog without metadata.
 */
final class Audio177992ShowInfoFallback implements Runnable
{

    final Audio177992 this$0;
    final AudioItem    val$item;


    Audio177992ShowInfoFallback(Audio177992 audio177992, AudioItem audioitem)
    {
        this$0 = audio177992;
        val$item = audioitem;
    }


    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The analytics label tells this fallback apart from the metadata path.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
