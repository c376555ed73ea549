/*
 * Listener for a StreamInfoTask: progress reports flagged -3 or -1 store their HTML text on the
 * activity, and the final result is passed with the item to doOpenAudioItem.
 */
package pro.holy.bible.king.james;

final class Audio177906TrackLoadListener
  implements StreamInfoTask.ResultListener
{
  final Audio177906 activity;
  final AudioItem item;

  Audio177906TrackLoadListener(Audio177906 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onProgress(String htmlFollowing, int bytesCopied)
  {
    if ((bytesCopied == -3) || (bytesCopied == -1))
    {
      this.activity.lastBad7Html = htmlFollowing;
      return;
    }
  }

  @Override
  public final void onResult(StreamMetadata result)
  {
    this.activity.doOpenAudioItem(this.item, result);
  }
}
