package pro.holy.bible.king.james;

/**
 * Metadata callback for one track that shows its info when the metadata arrives.
 */
final class Audio178003TrackLoadListener implements StreamInfoTask.ResultListener {
  final Audio178003 this$0;
  final AudioItem track;

  Audio178003TrackLoadListener(Audio178003 this$0, AudioItem track) {
    super();
    this.this$0 = this$0;
    this.track = track;
  }

  @Override
  public final void onResult(StreamMetadata metadata) {
    this.this$0.showTrackInfo(this.track, metadata);
  }

  @Override
  public final void onProgress(String url, int taskStatus) {
    // Status codes -3 and -1 mark the URL as a failed page in lastBadHtml; other codes are
    // ignored.
    if (taskStatus == -3 || taskStatus == -1) {
      this.this$0.lastBadHtml = url;
    }
  }
}
