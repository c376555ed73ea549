package pro.holy.bible.king.james;

final class ShowTrackInfoErrorTask implements Runnable {
  final Audio178011 this$0;

  final AudioItem item;

  ShowTrackInfoErrorTask(Audio178011 own, AudioItem audioItem) {
    this$0 = own;
    item = audioItem;
  }

  /**
   * Fallback when reading the track failed: show dialog 2 with only the item's title and
   * description.
   */
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audio178011.access$5000(this$0);
    Audio178011.access$5300(this$0);
    this$0.trackTitle = item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackDescription = item.description;
    Audio178011.access$4700(this$0);
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
