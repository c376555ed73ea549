/*
 * Runnable that shows track info built only from the AudioItem. It dismisses dialog 3 and clears
 * the shown info. It then fills the title and description from the item, sets the other fields to
 * empty strings, shows dialog 2 and logs an analytics event.
 */
package pro.holy.bible.king.james;

class Audio178013ShowInfoFallback implements Runnable
{
    final Audio178013 activity;
    private final AudioItem item;
    
    Audio178013ShowInfoFallback(final Audio178013 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void run() {
        this.activity.removeDialog(3);
        this.activity.hideTrackInfo();
        this.activity.updateTrackInfoVisibility();
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.updateTrackInfo();
        // The flag is set after updateTrackInfo and before showDialog(2), so it is already true
        // when dialog 2 opens.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
