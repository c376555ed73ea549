package pro.holy.bible.king.james;

final class ShowTrackInfoLoadListener implements StreamInfoTask.ResultListener{
  final Audio177982 activity;
  final AudioItem item;

  ShowTrackInfoLoadListener(Audio177982 activity, AudioItem item){
    this.activity=activity;
    this.item=item;
  }

  @Override
  public final void onProgress(String html, int status){
    // Only statuses ERROR_PARSE and ERROR_CONNECTION keep the returned HTML in lastBad7Html; other statuses leave the
    // last value unchanged.
    if(status==StreamInfoTask.ERROR_PARSE ||
      status==StreamInfoTask.ERROR_CONNECTION){
      activity.lastBad7Html=html;
    }
  }

  @Override
  public final void onResult(StreamMetadata metadata){
    activity.showTrackInfo(item, metadata);
  }
}
