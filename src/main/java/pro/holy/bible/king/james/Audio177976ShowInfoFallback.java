/*
 * Runnable that closes dialog 3 and fills the owner's track info fields from the item alone. The
 * title and description come from the item, and artist, album, year and shoutcast are set to empty
 * strings. It then opens dialog 2 and logs the asset file error event.
 */
package pro.holy.bible.king.james;

final class Audio177976ShowInfoFallback
        implements Runnable
{
    final Audio177976 owner;
    final AudioItem item;

    Audio177976ShowInfoFallback(Audio177976 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.updateTrackInfoDisplay();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
