/*
 * Handles the TrackMetadata read for one AudioItem. It removes dialog 3, clears the activity's
 * task reference, fills title and description from the item and artist, album and year from the
 * metadata, then resets the scroll position, sets the showing flag and opens dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio177935TrackInfoListener implements TrackInfoListener {
   final Audio177935 activity;
   final AudioItem item;

   Audio177935TrackInfoListener(Audio177935 audio, AudioItem track) {
      this.activity = audio;
      this.item = track;
   }

   @Override
   public final void onTrackInfo(TrackMetadata metadata) {
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      this.activity.trackInfoTitle = this.item.title;
      // When the metadata is null, the three fields are set to empty strings instead, and dialog 2
      // still opens.
      if (metadata != null) {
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
