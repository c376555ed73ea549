/*
 * Receives the metadata result for one item and shows it in the held activity's track info dialog.
 * It removes dialog 3, takes title and description from the item and artist, album and year from
 * the metadata, and leaves the shoutcast text blank. It then refreshes the views and controls,
 * marks the info as showing, opens dialog 2 and logs the event.
 */
package pro.holy.bible.king.james;

final class Audio177927TrackInfoListener
    implements TrackInfoListener
{

    final Audio177927 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackMetadata mediaMetadata)
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        // A null metadata result still opens the dialog, with only the title and description
        // filled.
        if (mediaMetadata != null)
        {
            outer.trackInfoArtist = mediaMetadata.artist;
            outer.trackInfoAlbum = mediaMetadata.album;
            outer.trackInfoYear = mediaMetadata.year;
        }
        else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.refreshControls();
        outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }

    Audio177927TrackInfoListener(Audio177927 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
