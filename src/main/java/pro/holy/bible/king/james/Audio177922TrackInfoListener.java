/*
 * Listener that receives metadata for one track and fills the activity's track info fields. The
 * title and description always come from the item; artist, album and year come from the metadata.
 * It then closes dialog 3, refreshes the views, marks track info as showing, refreshes the
 * controls and opens dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio177922TrackInfoListener implements TrackInfoListener {

    final AudioItem item;
    final Audio177922 activity;

    Audio177922TrackInfoListener(Audio177922 audio177922, AudioItem audioitem) {
        activity = audio177922;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, and artist, album and year are blanked so values
        // from an earlier track do not show.
        if(trackMetadata != null) {
            activity.trackInfoArtist = trackMetadata.artist;
            activity.trackInfoAlbum = trackMetadata.album;
            activity.trackInfoYear = trackMetadata.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.refreshControls();
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
