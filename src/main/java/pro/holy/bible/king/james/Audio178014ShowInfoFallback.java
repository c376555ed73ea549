package pro.holy.bible.king.james;

final class Audio178014ShowInfoFallback
  implements Runnable
{
  final Audio178014 this$0;
  final AudioItem val$a;

  Audio178014ShowInfoFallback(Audio178014 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void run()
  {
    // This is the fallback when metadata could not be read: only title and description come from
    // the item, and the rest are cleared.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.gettingTrackInfoItem = null;
    this.this$0.trackInfoTitle = this.val$a.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
