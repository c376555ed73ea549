/*
 * Runnable that closes dialog 3 and opens dialog 2 using only the item's title and description,
 * with artist, album, year and shoutcast empty and the scroll reset to 0, then logs the error case
 * to Analytics.
 */
package pro.holy.bible.king.james;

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
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
