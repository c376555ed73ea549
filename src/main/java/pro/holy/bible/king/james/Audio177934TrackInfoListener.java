/*
 * Takes the TrackMetadata read for one AudioItem and dismisses dialog 3. It then writes the
 * metadata into the activity's track-info fields, clears the task reference, opens dialog 2 and
 * logs an event labelled MediaMetadata.
 */
package pro.holy.bible.king.james;

final class Audio177934TrackInfoListener
implements TrackInfoListener {
    final Audio177934 activity;
    final AudioItem item;

    Audio177934TrackInfoListener(Audio177934 audio177934, AudioItem audioItem) {
        this.activity = audio177934;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata is accepted: artist, album and year fall back to empty strings, so the
        // dialog still opens. For example, a null result shows the item's title and description
        // with three blank fields.
        if (trackMetadata != null) {
            this.activity.trackInfoArtist = trackMetadata.artist;
            this.activity.trackInfoAlbum = trackMetadata.album;
            this.activity.trackInfoYear = trackMetadata.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.trackInfoScrollY = 0;
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
