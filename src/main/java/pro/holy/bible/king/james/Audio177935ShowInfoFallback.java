package pro.holy.bible.king.james;

/**
 * Fallback that shows the track info dialog with only the title and description; runs after an
 * AssetFileDescriptor error.
 */
final class Audio177935ShowInfoFallback implements Runnable {
   final Audio177935 this$0;
   final AudioItem val$track;

   Audio177935ShowInfoFallback(Audio177935 audio, AudioItem track) {
      this.this$0 = audio;
      this.val$track = track;
   }

   @Override
   public final void run() {
      // Same sequence as the metadata listener, except that the second scroll reset runs before
      // the fields are filled.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.trackInfoTitle = this.val$track.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$track.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}
