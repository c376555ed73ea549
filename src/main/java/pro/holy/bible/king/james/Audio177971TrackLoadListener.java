/*
 * Passes a stream info task's final metadata, with its item, to Audio177971.showTrackInfo.
 * Progress reports with error code -3 or -1 save their html in the activity's lastBadHtml; other
 * codes are ignored.
 */
package pro.holy.bible.king.james;

final class Audio177971TrackLoadListener
  implements StreamInfoTask.ResultListener
{
  final Audio177971 activity;
  final AudioItem item;

  Audio177971TrackLoadListener(Audio177971 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onProgress(String html, int errorCode)
  {
    if (errorCode != -3 && errorCode != -1)
    {
      return;
    }
    this.activity.lastBadHtml = html;
  }
  
  @Override
  public final void onResult(StreamMetadata metadata)
  {
    this.activity.showTrackInfo(this.item, metadata);
  }
}
