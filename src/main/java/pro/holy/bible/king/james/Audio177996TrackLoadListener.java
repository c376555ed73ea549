/*
 * Relays a StreamInfoTask for one AudioItem: codes -3 and -1 store the reported text in
 * lastBadHtml, and the final metadata goes to showTrackInfo with the item.
 */
package pro.holy.bible.king.james;

final class Audio177996TrackLoadListener implements StreamInfoTask.ResultListener {
    
 final Audio177996 activity;
 final AudioItem item;
 
 Audio177996TrackLoadListener(Audio177996 audio177996, AudioItem i) {
  activity = audio177996;
  item = i;
 }

 @Override
 public final void onProgress(String badHtml, int errorCode) {
  if (errorCode == -3 || errorCode == -1) {
   activity.lastBadHtml = badHtml;
  }
 }

 @Override
 public final void onResult(StreamMetadata m) {
  activity.showTrackInfo(item, m);
 }
}
