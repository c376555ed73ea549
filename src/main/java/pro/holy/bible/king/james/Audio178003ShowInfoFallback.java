package pro.holy.bible.king.james;

final class Audio178003ShowInfoFallback implements Runnable {
  final Audio178003 this$0;
  final AudioItem track;

  Audio178003ShowInfoFallback(Audio178003 this$0, AudioItem track) {
    super();
    this.this$0 = this$0;
    this.track = track;
  }

  /**
   * Error fallback that shows dialog 2 with only the title and description from the track,
   * clearing every other field.
   */
  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = track.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = track.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
