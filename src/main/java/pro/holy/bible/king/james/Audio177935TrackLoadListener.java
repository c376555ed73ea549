/*
 * Passes a StreamInfoTask's result for one AudioItem on to the activity's showTrackInfo. When a
 * progress report has code -3 or -1, its content is stored in lastBad7Html.
 */
package pro.holy.bible.king.james;

final class Audio177935TrackLoadListener implements StreamInfoTask.ResultListener {
   final Audio177935 activity;
   final AudioItem item;

   Audio177935TrackLoadListener(Audio177935 audio, AudioItem track) {
      this.activity = audio;
      this.item = track;
   }

   @Override
   public final void onProgress(String content, int errorCode) {
      switch(errorCode) {
      case -3:
      case -1:
         this.activity.lastBad7Html = content;
      default:
      }
   }

   @Override
   public final void onResult(StreamMetadata metadata) {
      this.activity.showTrackInfo(this.item, metadata);
   }
}
