/*
 * Runnable that shows track info without any file metadata. It removes dialog 3, calls the
 * activity's clearTrackInfo and refreshControls, and sets the item's title and description with
 * artist, album, year and shoutcast left blank. It then shows dialog 2 and logs an
 * AssetFileDescriptor error event.
 */
package pro.holy.bible.king.james;

final class Audio177927ShowInfoFallback
    implements Runnable
{

    final Audio177927 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.refreshControls();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.refreshTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }

    Audio177927ShowInfoFallback(Audio177927 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
