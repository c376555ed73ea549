/*
 * Receives the metadata result for one item and opens the info dialog with it. Title and
 * description come from the item; artist, album and year come from the metadata, or are blank when
 * it is null.
 */
package pro.holy.bible.king.james;

final class Audio177978TrackInfoListener implements TrackInfoListener {
    final Audio177978 activity;
    final AudioItem item;

    Audio177978TrackInfoListener(Audio177978 context, AudioItem track) {
        this.activity = context;
        this.item = track;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        this.activity.removeDialog(3);
        this.activity.resetTrackInfo();
        this.activity.infoTitle = this.item.title;
        if (metadata != null) {
            this.activity.infoArtist = metadata.artist;
            this.activity.infoAlbum = metadata.album;
            this.activity.infoYear = metadata.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // Shoutcast text is blanked on this path whatever the metadata holds.
        this.activity.infoShoutcast = "";
        this.activity.infoDescription = this.item.description;
        this.activity.populateTrackInfoViews();
        this.activity.showingTrackInfo = true;
        // Here the dialog is prepared after the views are populated, and showDialog(2) follows.
        this.activity.prepareTrackInfoDialog();
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
