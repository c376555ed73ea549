/*
 * Listens to a StreamInfoTask for one AudioItem: progress codes -3 and -1 store the reported text
 * in lastBadHtml, and the final metadata goes with the item to showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio177993TrackLoadListener implements StreamInfoTask.ResultListener {
   final AudioItem item;
   final Audio177993 activity;

   Audio177993TrackLoadListener(Audio177993 audio, AudioItem audioItem) {
      this.activity = audio;
      this.item = audioItem;
   }

   @Override
   public final void onProgress(String html, int code) {
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = html;
      }

   }

   @Override
   public final void onResult(final StreamMetadata metadata) {
      this.activity.showTrackInfo(this.item, metadata);
   }
}
