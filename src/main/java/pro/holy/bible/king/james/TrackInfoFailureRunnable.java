/*
 * Fallback for when a track's metadata cannot be read: it closes dialog 3, fills the activity's
 * track-info fields from the AudioItem alone, and opens dialog 2.
 */
package pro.holy.bible.king.james;

final class TrackInfoFailureRunnable implements Runnable {
    final Audio177995 activity;
    final AudioItem track;


    TrackInfoFailureRunnable(Audio177995 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;

    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        // Only the title and description come from the AudioItem; the other fields are blanked so
        // values from an earlier track are not shown.
        activity.trackInfoTask = null;
        activity.trackInfoScrollY = 0;
        activity.trackInfoTitle = track.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = track.description;
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(2);

        // The label records that the info came from this failure path and not from media metadata.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
