package pro.holy.bible.king.james;

final class Audio177927$18
    implements Runnable
{

    final Audio177927 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Audio177927.access$5000(outer);
        Audio177927.access$5300(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio177927.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio177927$18(Audio177927 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
