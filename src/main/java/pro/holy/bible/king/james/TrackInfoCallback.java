/*
 * Receives metadata for one item and shows it in the track info dialog: the progress dialog is
 * removed, the info fields are reset and filled from the item and metadata, the views are bound,
 * dialog 2 is shown, and an analytics event is logged.
 */
package pro.holy.bible.king.james;

final class TrackInfoCallback implements TrackInfoListener
{
   TrackInfoCallback(Audio177909 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackMetadata metadata)
   {
      // Dialog 3 is the progress dialog, dialog 2 shows the track info.
      audio.removeDialog(3);
      audio.resetTrackInfo();
      audio.trackInfoTitle = item.title;

      // Null metadata gives empty strings for artist, album and year instead of nulls.
      if (metadata != null)
      {
         audio.trackInfoArtist = metadata.artist;
         audio.trackInfoAlbum = metadata.album;
         audio.trackInfoYear = metadata.year;
      }
      else
      {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }

      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.bindTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.showTrackInfoDialog();
      audio.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
   }

   private final Audio177909 audio;
   private final AudioItem item;
}
