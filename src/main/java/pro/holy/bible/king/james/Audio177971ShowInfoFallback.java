/*
 * Runnable that opens the activity's dialog 2 without tag data: it removes dialog 3, nulls the
 * pending task and item, uses only the item's title and description, then logs the error-labelled
 * analytics event.
 */
package pro.holy.bible.king.james;

final class Audio177971ShowInfoFallback
  implements Runnable
{
  final Audio177971 activity;
  final AudioItem item;

  Audio177971ShowInfoFallback(Audio177971 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null; this.activity.pendingItem = null;
    this.activity.trackInfoScrollY = 0;
    this.activity.trackInfoTitle = this.item.title;
    // The tag fields are shared on the activity, so blanking them keeps values from an earlier
    // track out of this dialog.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
