package pro.holy.bible.king.james;

final class ShowTrackInfoMetadataListener implements TrackInfoListener {
  final Audio178011 this$0;

  final AudioItem item;

  ShowTrackInfoMetadataListener(Audio178011 own, AudioItem audioItem) {
    this$0 = own;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata md) {
    // Close dialog 3 before filling the fields and opening dialog 2.
    this$0.removeDialog(3);
    Audio178011.access$5000(this$0);
    this$0.trackTitle = item.title;
    // With no metadata, artist, album and genre become empty strings so the dialog never shows
    // stale values from the previous track.
    if (md != null) {
      this$0.trackArtist = md.artist;
      this$0.trackAlbum = md.album;
      this$0.trackGenre = md.genre;
    } else {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackGenre = "";
    }
    this$0.trackComment = "";
    this$0.trackDescription = item.description;
    Audio178011.access$4700(this$0);
    this$0.trackInfoShown = true;
    Audio178011.access$5300(this$0);
    this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
