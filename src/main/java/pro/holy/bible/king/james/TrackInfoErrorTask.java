/*
 * Runnable for the failure path: it shows the same track info dialog with only the item's title
 * and description, leaves artist, album, year and stream fields empty, and logs an error analytics
 * event.
 */
package pro.holy.bible.king.james;

final class TrackInfoErrorTask implements Runnable
{
   TrackInfoErrorTask(Audio177909 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void run()
   {
      // Dialog 3 is the progress dialog, dialog 2 shows the track info.
      audio.removeDialog(3);
      audio.resetTrackInfo();
      // Here the dialog is prepared before the fields are filled, whereas TrackInfoCallback calls
      // it after binding the views.
      audio.showTrackInfoDialog();
      audio.trackInfoTitle = item.title;
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.bindTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
      Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");                     
   }

   private final Audio177909 audio;
   private final AudioItem item;
}
