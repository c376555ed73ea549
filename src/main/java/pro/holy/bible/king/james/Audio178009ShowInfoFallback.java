/*
 * Fills the activity's track-info fields from the item alone after clearing infoTask and
 * pendingItem. Artist, album, year and shoutcast are left empty, then dialog 2 opens and the error
 * label is logged.
 */
package pro.holy.bible.king.james;

final class Audio178009ShowInfoFallback
  implements Runnable
{
  final Audio178009 activity;
  final AudioItem item;

  Audio178009ShowInfoFallback(Audio178009 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // Called last, so every field already holds this item's values when dialog 2 opens.
    this.activity.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
