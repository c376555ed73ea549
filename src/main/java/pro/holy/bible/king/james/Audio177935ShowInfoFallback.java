/*
 * Builds the track-info state for one AudioItem from its title and description only. It clears the
 * activity's task reference, sets artist, album, year and shoutcast to empty strings, then opens
 * dialog 2 and logs an event labelled as the error path.
 */
package pro.holy.bible.king.james;

final class Audio177935ShowInfoFallback implements Runnable {
   final Audio177935 activity;
   final AudioItem item;

   Audio177935ShowInfoFallback(Audio177935 audio, AudioItem track) {
      this.activity = audio;
      this.item = track;
   }

   @Override
   public final void run() {
      // Same sequence as the metadata listener, except that the second scroll reset runs before
      // the fields are filled.
      this.activity.removeDialog(3);
      this.activity.trackInfoTask = null;
      // The scroll position is zeroed here, and again after the fields are set.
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
