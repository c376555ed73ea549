package pro.holy.bible.king.james;

final class TrackLoadCallback implements StreamInfoTask.ResultListener
{
   TrackLoadCallback(Audio177909 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void onProgress(String html, int responseCode)
   {
      // Only the result codes ERROR_PARSE and ERROR_CONNECTION keep the returned text:
      if (responseCode == StreamInfoTask.ERROR_PARSE ||
         responseCode == StreamInfoTask.ERROR_CONNECTION)
      {
         // The text is kept so it can be examined later. Any other result code leaves lastBadHtml
         // unchanged, so an older value can remain.
         audio.lastBadHtml = html;
      }
   }

   @Override
   public final void onResult(StreamMetadata metadata)
   {     
      // Called with the item captured when this callback was built, not with whatever track is
      // current when the metadata arrives.
      audio.showTrackInfo(item, metadata);
   }

   private final Audio177909 audio;
   private final AudioItem item;
}
