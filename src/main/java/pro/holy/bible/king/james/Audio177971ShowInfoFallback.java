package pro.holy.bible.king.james;

final class Audio177971ShowInfoFallback
  implements Runnable
{
  final Audio177971 this$0;
  final AudioItem val$audioItem;

  Audio177971ShowInfoFallback(Audio177971 paramAudio177971, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio177971;
    this.val$audioItem = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    // Same result as a successful lookup, but with only the item's own title and description; it
    // is tagged separately in analytics.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null; this.this$0.pendingItem = null;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
