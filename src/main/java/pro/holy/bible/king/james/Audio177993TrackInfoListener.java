/*
 * Applies a finished track info lookup for one AudioItem to the Audio177993 activity: it removes
 * dialog 3, clears loadingTask, fills the trackInfo fields from the item and the metadata, blanks
 * the Shoutcast text, resets the scroll, marks the info as showing, shows dialog 2 and logs the
 * event.
 */
package pro.holy.bible.king.james;

final class Audio177993TrackInfoListener implements TrackInfoListener {
   final AudioItem item;
   final Audio177993 activity;

   Audio177993TrackInfoListener(Audio177993 audio, AudioItem audioItem) {
      this.activity = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(final TrackMetadata metadata) {
      this.activity.removeDialog(3);
      this.activity.loadingTask = null;
      this.activity.trackInfoTitle = this.item.title;
      // Null metadata leaves artist, album and year as empty strings, not null.
      if(metadata != null) {
         this.activity.trackInfoArtist = metadata.artist;
         this.activity.trackInfoAlbum = metadata.album;
         this.activity.trackInfoYear = metadata.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      this.activity.trackInfoScrollY = 0;
      this.activity.showingTrackInfo = true;
      this.activity.trackInfoScrollY = 0;
      this.activity.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
   }
}
