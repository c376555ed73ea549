package pro.holy.bible.king.james;

final class Audio177940ShowInfoFallback implements Runnable
{
    final Audio177940 this$0;
    final AudioItem item;

    Audio177940ShowInfoFallback(Audio177940 audio, AudioItem a)
    {
        this$0 = audio;
        item = a;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackInfoScrollY = 0;
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
