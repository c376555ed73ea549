/*
 * Relays a StreamInfoTask's progress and result for one AudioItem to the owner. The result goes to
 * showTrackInfo, and any response reported with code -3 or -1 is kept in lastBadHtml.
 */
package pro.holy.bible.king.james;

final class Audio177930TrackLoadListener implements StreamInfoTask.ResultListener {
  final Audio177930 audio;
  final AudioItem item;

  Audio177930TrackLoadListener(Audio177930 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onProgress(String html, int code) {
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = html;
  }

  @Override
  public final void onResult(StreamMetadata result) {
    this.audio.showTrackInfo(this.item, result);
  }
}
