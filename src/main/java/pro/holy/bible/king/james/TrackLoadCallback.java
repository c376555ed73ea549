package pro.holy.bible.king.james;

final class TrackLoadCallback implements StreamInfoTask.ResultListener
{
   TrackLoadCallback(Audio177909 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void onProgress(String url, int code)
   {
      // Only the result codes ERROR_PARSE and ERROR_CONNECTION keep the stream's address:
      if (code == StreamInfoTask.ERROR_PARSE ||
         code == StreamInfoTask.ERROR_CONNECTION)
      {
         // The address is kept so it can be examined later. Any other result code leaves
         // lastBadHtml unchanged, so an older value can remain.
         audio.lastBadHtml = url;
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
