/*
 * Fills the owner's track-info fields from the AudioItem alone, with artist, album, year and
 * shoutcast set to empty strings, then opens dialog 2 and logs an event whose "Error
 * (AssetFileDescriptor)" label sets this path apart from the metadata listener's.
 */
package pro.holy.bible.king.james;

final class Audio177930ShowInfoFallback implements Runnable {
  final Audio177930 audio;
  final AudioItem item;

  Audio177930ShowInfoFallback(Audio177930 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoScrollY = 0;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
