/*
 * Takes the metadata result for one item and clears the activity's pending request. It takes the
 * title and description from the item, and artist, album and year from the metadata, or empty
 * strings when the metadata is null. It then resets the scroll offset, marks the info as showing,
 * opens dialog 2 and logs the event.
 */
package pro.holy.bible.king.james;

final class Audio177977TrackInfoListener implements TrackInfoListener {
    final Audio177977 activity;
    final AudioItem item;

    Audio177977TrackInfoListener(Audio177977 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata metadata) {
        activity.removeDialog(3);
        activity.trackInfoTask = null; activity.pendingItem = null;
        activity.trackInfoTitle = item.title;
        if (metadata != null) {
            activity.trackInfoArtist = metadata.artist;
            activity.trackInfoAlbum = metadata.album;
            activity.trackInfoYear = metadata.year;
        } else {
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
        Analytics.logEvent(
                "Audio",
                "Show Track Info",
                "MediaMetadata");
    }
}
