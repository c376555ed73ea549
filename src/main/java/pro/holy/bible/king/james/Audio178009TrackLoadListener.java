/*
 * Forwards a stream-info task's result for one item to the activity's showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio178009TrackLoadListener
  implements StreamInfoTask.ResultListener
{
  final Audio178009 activity;
  final AudioItem item;

  Audio178009TrackLoadListener(Audio178009 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onProgress(String html, int code)
  {
    // The default case returns early, while -1 and -3 fall out of the switch to the assignment
    // below; a code of 0 changes nothing.
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.activity.lastBadHtml = html;
  }

  @Override
  public final void onResult(StreamMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
}
