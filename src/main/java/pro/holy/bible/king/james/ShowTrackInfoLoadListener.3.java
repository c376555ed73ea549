package pro.holy.bible.king.james;

final class ShowTrackInfoLoadListener implements TrackLoader.TrackLoadListener {
  final Audio178011 this$0;

  final AudioItem item;

  ShowTrackInfoLoadListener(Audio178011 own, AudioItem audioItem) {
    this$0 = own;
    item = audioItem;
  }

  @Override
  public final void onResult(String html, int response) {
    // Only responses -3 and -1 keep the returned HTML; other codes leave trackInfoHtml unchanged.
    if (response == -3 || response == -1) {
      this$0.trackInfoHtml = html;
    }
  }

  @Override
  public final void onMetadata(StreamMetadata metadata) {
    Audio178011.access$3100(this$0, item, metadata);
  }
}
