/*
 * Consumes the TrackMetadata result for one AudioItem. It removes dialog 3, drops the activity's
 * task reference, copies title and description from the item and artist, album and year from the
 * metadata, then opens dialog 2 and logs an event labelled MediaMetadata.
 */
package pro.holy.bible.king.james;

final class Audio177937TrackInfoListener implements TrackInfoListener
{
    final Audio177937 activity;
    final AudioItem item;
    
    Audio177937TrackInfoListener(final Audio177937 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.trackInfoTitle = this.item.title;
        // Null metadata takes the else branch and gives three empty strings, so the dialog opens
        // with only the title and description filled.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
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
