/*
 * Turns a metadata callback for one item into the activity's track-info state: closes dialog 3 and
 * drops pendingTask. It fills title and description from the item and artist, album and year from
 * the metadata, clears pendingItem and opens dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio178004TrackInfoListener implements TrackInfoListener
{
    final Audio178004 activity;
    final AudioItem item;

    Audio178004TrackInfoListener(Audio178004 audio, AudioItem audioItem)
    {
        this.activity = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata)
    {
        // Always true; it is the value given to showingTrackInfo below.
        boolean fTrackInfo = true;

        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.trackInfoTitle = this.item.title;

        // Null metadata gives empty artist, album and year instead of leaving values from a
        // previous item.
        if (trackMetadata != null)
        {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        }
        else
        {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = fTrackInfo;
        this.activity.pendingItem = null;
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info"
                , "MediaMetadata");
    }
}
