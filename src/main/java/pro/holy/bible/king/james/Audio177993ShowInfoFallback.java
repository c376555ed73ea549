package pro.holy.bible.king.james;

/**
 * Fallback for when track metadata cannot be read: it shows the info dialog with only the item's
 * title and description.
 */
final class Audio177993ShowInfoFallback implements Runnable {
   final AudioItem item;
   final Audio177993 this$0;

   Audio177993ShowInfoFallback(Audio177993 audio, AudioItem audioItem) {
      this.this$0 = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.loadingTask = null;
      // prepareTrackInfo is called here before the fields are filled, while the metadata path
      // calls it after filling them.
      this.this$0.trackInfoScrollY = 0;
      this.this$0.trackInfoTitle = this.item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
