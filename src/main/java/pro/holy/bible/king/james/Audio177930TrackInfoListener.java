/*
 * Receives a TrackMetadata result for one AudioItem and copies it into the owner's track-info
 * fields, then opens dialog 2. Title and description always come from the item, while artist,
 * album and year come from the metadata or become empty strings.
 */
package pro.holy.bible.king.james;

final class Audio177930TrackInfoListener implements TrackInfoListener {
  final Audio177930 audio;
  final AudioItem item;

  Audio177930TrackInfoListener(Audio177930 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata) {
    this.audio.removeDialog(3);
    this.audio.trackInfoTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null result still opens the dialog, with those three fields blank.
    if (metadata != null) {
      this.audio.trackInfoArtist = metadata.artist;
      this.audio.trackInfoAlbum = metadata.album;
      this.audio.trackInfoYear = metadata.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.trackInfoScrollY = 0;
    this.audio.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
