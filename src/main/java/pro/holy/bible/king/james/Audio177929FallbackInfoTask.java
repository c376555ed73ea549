/*
 * Fallback that shows the track info dialog with only the item's own title and description: it
 * closes progress dialog 3, clears and refreshes the owner's fields, blanks artist, album, year
 * and shoutcast, binds the values, shows dialog 2 and logs an analytics event.
 */
package pro.holy.bible.king.james;

final class Audio177929FallbackInfoTask implements Runnable {
    final Audio177929 owner;
    final AudioItem item;

    Audio177929FallbackInfoTask(final Audio177929 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Remove the track info progress dialog
        owner.removeDialog(3);

        owner.clearTrackInfo();
        owner.refreshTrackInfo();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = ""; //$NON-NLS-1$
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfo();
        // Flagged before showDialog so the owner knows the dialog holds current track info.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)"); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
