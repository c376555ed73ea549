package pro.holy.bible.king.james;

final class Audio178003TrackInfoListener implements TrackInfoListener {
  final Audio178003 this$0;
  final AudioItem track;

  Audio178003TrackInfoListener(Audio178003 this$0, AudioItem track) {
    super();
    this.this$0 = this$0;
    this.track = track;
  }

  /**
   * Replaces dialog 3 with the track info dialog 2; when meta is null, empty strings are shown
   * instead of stale values.
   */
  @Override
  public final void onTrackInfo(TrackMetadata meta) {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = track.title;
    if (meta != null) {
      this.this$0.trackInfoArtist = meta.artist;
      this.this$0.trackInfoAlbum = meta.album;
      this.this$0.trackInfoYear = meta.year;
    } else {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }

    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.track.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    // The state is reset after the views are filled, unlike the error path in Audio178003ShowInfoFallback.
    this.this$0.pendingItem = null;
    this.this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
