package pro.holy.bible.king.james;

final class ShowTrackInfoLoadListener implements StreamInfoTask.ResultListener{
  final Audio177982 activity;
  final AudioItem item;

  ShowTrackInfoLoadListener(Audio177982 activity, AudioItem item){
    this.activity=activity;
    this.item=item;
  }

  @Override
  public final void onProgress(String url, int code){
    // Only codes ERROR_PARSE and ERROR_CONNECTION keep the stream's address in lastBad7Html; other
    // codes leave the last value unchanged.
    if(code==StreamInfoTask.ERROR_PARSE ||
      code==StreamInfoTask.ERROR_CONNECTION){
      activity.lastBad7Html=url;
    }
  }

  @Override
  public final void onResult(StreamMetadata metadata){
    activity.showTrackInfo(item, metadata);
  }
}
