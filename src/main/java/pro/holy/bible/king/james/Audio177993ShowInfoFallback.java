/*
 * Runnable that shows track info for an AudioItem without any metadata: it removes dialog 3,
 * clears loadingTask, takes title and description from the item, blanks artist, album, year and
 * Shoutcast text, resets the scroll, marks the info as showing, shows dialog 2 and logs the
 * AssetFileDescriptor error label.
 */
package pro.holy.bible.king.james;

final class Audio177993ShowInfoFallback implements Runnable {
   final AudioItem item;
   final Audio177993 activity;

   Audio177993ShowInfoFallback(Audio177993 audio, AudioItem audioItem) {
      this.activity = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.loadingTask = null;
      this.activity.trackInfoScrollY = 0;
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
