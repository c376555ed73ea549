package pro.holy.bible.king.james;

/**
 * Shows the track info dialog for one item once its metadata arrives.
 */
final class Audio177993TrackInfoListener implements TrackInfoListener {
   final AudioItem item;
   final Audio177993 this$0;

   Audio177993TrackInfoListener(Audio177993 audio, AudioItem audioItem) {
      this.this$0 = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(final TrackMetadata metadata) {
      // Dialog 3 is taken down before the fields are reset and dialog 2 is shown.
      this.this$0.removeDialog(3);
      this.this$0.loadingTask = null;
      this.this$0.trackInfoTitle = this.item.title;
      // When metadata is null the artist, album and year are cleared, so no values from an earlier
      // track stay on screen.
      if(metadata != null) {
         this.this$0.trackInfoArtist = metadata.artist;
         this.this$0.trackInfoAlbum = metadata.album;
         this.this$0.trackInfoYear = metadata.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
