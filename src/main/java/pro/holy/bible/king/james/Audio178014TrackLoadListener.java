/*
 * Result listener that passes the finished StreamMetadata and its AudioItem to the activity's
 * showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio178014TrackLoadListener
  implements StreamInfoTask.ResultListener
{
  final Audio178014 activity;
  final AudioItem item;

  Audio178014TrackLoadListener(Audio178014 audio, AudioItem item)
  {
    activity = audio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamMetadata result)
  {
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onProgress(String html, int code)
  {
    // Codes -3 and -1 fall through to the assignment below; any other code returns without
    // touching lastBadHtml.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.activity.lastBadHtml = html;
  }
}
