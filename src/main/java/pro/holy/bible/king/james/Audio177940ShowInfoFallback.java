/*
 * Runnable that fills the owning activity's track info fields from the AudioItem alone and opens
 * dialog 2. Artist, album, year and shoutcast are set to empty strings, and only the item's title
 * and description are kept.
 */
package pro.holy.bible.king.james;

final class Audio177940ShowInfoFallback implements Runnable
{
    final Audio177940 activity;
    final AudioItem item;

    Audio177940ShowInfoFallback(Audio177940 audio, AudioItem a)
    {
        activity = audio;
        item = a;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        // The label "Error (AssetFileDescriptor)" separates this fallback in analytics from the
        // "MediaMetadata" label that the metadata listener logs.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
