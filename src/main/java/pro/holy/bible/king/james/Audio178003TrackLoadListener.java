/*
 * Passes a stream-info task's result for one track to the activity's showTrackInfo, and stores the
 * string argument of onProgress for two codes.
 */
package pro.holy.bible.king.james;

final class Audio178003TrackLoadListener implements StreamInfoTask.ResultListener {
  final Audio178003 activity;
  final AudioItem track;

  Audio178003TrackLoadListener(Audio178003 activity, AudioItem track) {
    super();
    this.activity = activity;
    this.track = track;
  }

  @Override
  public final void onResult(StreamMetadata metadata) {
    this.activity.showTrackInfo(this.track, metadata);
  }

  @Override
  public final void onProgress(String url, int taskStatus) {
    // For example, a status of -2 or 0 leaves lastBadHtml untouched.
    if (taskStatus == -3 || taskStatus == -1) {
      this.activity.lastBadHtml = url;
    }
  }
}
