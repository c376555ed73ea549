/*
 * Callback that turns a finished metadata lookup into shown track info. It dismisses dialog 3 and
 * clears the old info. It then copies artist, album and year from the metadata, with title and
 * description from the AudioItem. Finally it shows dialog 2 and logs an analytics event.
 */
package pro.holy.bible.king.james;

class Audio178013TrackInfoListener implements TrackInfoListener
{
    final Audio178013 activity;
    private final AudioItem item;
    
    Audio178013TrackInfoListener(final Audio178013 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(final TrackMetadata showTrackInfoFailed) {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfo();
        this.activity.trackInfoTitle = this.item.title;
        // A null result still shows the dialog: artist, album and year become empty strings rather
        // than null, and only the item's title and description remain.
        if (showTrackInfoFailed != null) {
            this.activity.trackInfoArtist = showTrackInfoFailed.artist;
            this.activity.trackInfoAlbum = showTrackInfoFailed.album;
            this.activity.trackInfoYear = showTrackInfoFailed.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        this.activity.showingTrackInfo = true;
        // Here visibility is refreshed after showingTrackInfo becomes true, whereas
        // Audio178013ShowInfoFallback refreshes it before setting that flag.
        this.activity.updateTrackInfoVisibility();
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
