/*
 * Sets up the track-info dialog from the item alone: drops pendingTask and pendingItem and copies
 * title and description. It empties artist, album, year and shoutcast, resets the scroll value to
 * 0, opens dialog 2 and logs the error label.
 */
package pro.holy.bible.king.james;

final class Audio178004ShowInfoFallback implements Runnable
{
    final Audio178004 activity;
    final AudioItem item;

    Audio178004ShowInfoFallback(Audio178004 audio, AudioItem audioItem)
    {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        // showDialog follows every assignment, so anything reading the fields while dialog 2 opens
        // sees this item's values.
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info"
                , "Error (AssetFileDescriptor)");
    }
}
