/*
 * Callback for a track-metadata lookup: it closes dialog 3, fills the activity's track-info fields
 * from the item and the metadata, opens dialog 2 and logs the event.
 */
package pro.holy.bible.king.james;

final class MetadataShowListener
    implements TrackInfoListener
{
    final Audio178016 activity;
    final AudioItem item;
    
    MetadataShowListener(Audio178016 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // Null metadata leaves artist, album and year as empty strings, so the dialog still opens
        // with the item's title and description.
        if(trackmetadata != null)
        {
            activity.trackInfoArtist = trackmetadata.artist;
            activity.trackInfoAlbum = trackmetadata.album;
            activity.trackInfoYear = trackmetadata.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.trackInfoItem = null;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
