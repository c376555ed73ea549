package pro.holy.bible.king.james;

/**
 * Fallback when metadata cannot be read: shows dialog 2 with only the track title and description.
 */
final class TrackInfoFailureRunnable implements Runnable {
    final Audio177995 activity;
    final AudioItem track;


    TrackInfoFailureRunnable(Audio177995 audio177995, AudioItem track) {
        activity = audio177995;
        this.track = track;

    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        activity.clearTrackInfoFields();
        activity.resetTrackInfoState();
        activity.trackTitle = track.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = track.description;
        activity.updateTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.showDialog(2);

        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
