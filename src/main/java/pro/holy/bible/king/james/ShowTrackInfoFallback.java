package pro.holy.bible.king.james;

/**
 * Shows track info with only the item's title and description, for when reading the file's
 * metadata failed.
 */
final class ShowTrackInfoFallback
implements Runnable
{
    final Audio178016 activity;
    final AudioItem item;

    ShowTrackInfoFallback(Audio178016 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio178016.access$5000(activity);
        Audio178016.access$5300(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio178016.access$4700(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
