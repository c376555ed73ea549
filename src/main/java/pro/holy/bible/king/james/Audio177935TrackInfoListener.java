package pro.holy.bible.king.james;

/**
 * Shows the track info dialog with metadata when there is some, and with blank fields otherwise.
 */
final class Audio177935TrackInfoListener implements TrackInfoListener {
   final Audio177935 this$0;
   final AudioItem val$track;

   Audio177935TrackInfoListener(Audio177935 audio, AudioItem track) {
      this.this$0 = audio;
      this.val$track = track;
   }

   @Override
   public final void onTrackInfo(TrackMetadata metadata) {
      // Dialog 3 is removed before dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.trackInfoTitle = this.val$track.title;
      if (metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         // Empty strings, not null, so the fields are always set.
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // Always blank on this path.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$track.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
