package pro.holy.bible.king.james;

/**
 * Fallback used when reading the track fails: shows the info dialog with only the title and
 * description.
 */
final class Audio178009ShowInfoFallback
  implements Runnable
{
  final Audio178009 this$0;
  final AudioItem val$item;

  Audio178009ShowInfoFallback(Audio178009 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
