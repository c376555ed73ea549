/*
 * Runnable that removes dialog 3 of an Audio177974 activity, clears its pending request and shows
 * dialog 2 with only the item's title and description. Artist, album, year and stream text are
 * emptied and the scroll offset is reset, and the event is logged with the AssetFileDescriptor
 * error label.
 */
package pro.holy.bible.king.james;

final class Audio177974ShowInfoFallback implements Runnable {
      final Audio177974 owner;
      final AudioItem item;

    Audio177974ShowInfoFallback(Audio177974 audio177974, AudioItem audioitem) {
owner= audio177974;item= audioitem;         
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.infoTask = null; owner.pendingItem = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist  = "";
        owner.trackInfoAlbum   = "";
        owner.trackInfoYear    = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio",
            "Show Track Info",
            "Error (AssetFileDescriptor)");
      }
    }
