/*
 * Runnable that clears infoTask, removes dialog 3 and opens dialog 2 with the item's title and
 * description, then logs an analytics event tagged as the error path.
 */
package pro.holy.bible.king.james;

/*
 * Shows the track info dialog without metadata.
 */
final class Audio177992ShowInfoFallback implements Runnable
{

    final Audio177992 activity;
    final AudioItem    item;


    Audio177992ShowInfoFallback(Audio177992 audio177992, AudioItem audioitem)
    {
        activity = audio177992;
        item = audioitem;
    }


    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        // Artist, album, year and shoutcast get empty strings, so no values from an earlier track
        // remain in these fields.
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
