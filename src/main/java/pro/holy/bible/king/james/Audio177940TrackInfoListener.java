/*
 * TrackInfoListener tied to one Audio177940 activity and one AudioItem. When the metadata arrives,
 * it removes dialog 3, clears the activity's trackInfoTask, copies the item's title and
 * description plus any artist, album and year into the activity's fields, resets the scroll offset
 * and opens dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio177940TrackInfoListener implements TrackInfoListener
{
    final Audio177940 activity;
    final AudioItem item;

    Audio177940TrackInfoListener(Audio177940 audio, AudioItem a)
    {
        activity = audio;
        item = a;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog. Artist, album and year become empty strings, so
        // values left over from an earlier track are overwritten.
        if (trackmetadata != null)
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
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
