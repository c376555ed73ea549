/*
 * Called when metadata for a track arrives: it closes dialog 3, fills the activity's track-info
 * fields and shows dialog 2, like the failure path but with real metadata.
 */
package pro.holy.bible.king.james;

final class TrackInfoReadyListener implements TrackInfoListener {
    final Audio177995 activity;
    final AudioItem track;

    TrackInfoReadyListener(Audio177995 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;

    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetaData) {
        activity.removeDialog(3);

        activity.trackInfoTask = null;
        activity.trackInfoTitle = track.title;
        // A null result leaves the artist, album and year blank, so the dialog still opens with
        // the AudioItem's title and description.
        if (trackMetaData != null) {
            activity.trackInfoArtist = trackMetaData.artist;
            activity.trackInfoAlbum = trackMetaData.album;
            activity.trackInfoYear = trackMetaData.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always blanked here, whatever the metadata holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.trackInfoScrollY = 0;
        activity.showDialog(2);

        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
