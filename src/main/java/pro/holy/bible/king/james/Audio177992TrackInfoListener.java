/*
 * Applies a finished track info lookup for one AudioItem to the Audio177992 activity: it removes
 * dialog 3, clears infoTask, fills the trackInfo fields from the item and the metadata, resets the
 * scroll, marks the info as showing, then shows dialog 2 and logs the event.
 */
package pro.holy.bible.king.james;

final class Audio177992TrackInfoListener
    implements TrackInfoListener
{

    final Audio177992 activity;
    final AudioItem    item;


    Audio177992TrackInfoListener(Audio177992 audio177992, AudioItem audioitem)
    {
        activity = audio177992;
        item = audioitem;
    }


    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata)
    {
        activity.removeDialog(3);
        activity.infoTask = null;
        activity.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings rather than null.
        if (trackMetadata != null)
        {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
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
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
