/*
 * Runnable that shows track info taken only from the AudioItem. It dismisses dialog 3 and clears
 * the pending lookup references. It sets title and description from the item and leaves every
 * other field empty, then shows dialog 2 and logs an analytics event.
 */
package pro.holy.bible.king.james;

final class Audio178014ShowInfoFallback
  implements Runnable
{
  final Audio178014 activity;
  final AudioItem item;

  Audio178014ShowInfoFallback(Audio178014 audio, AudioItem item)
  {
    activity = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Both references are cleared here, as the success path in Audio178014TrackInfoListener also
    // does, so neither outlives this lookup.
    this.activity.trackInfoTask = null;
    this.activity.gettingTrackInfoItem = null;
    this.activity.trackInfoTitle = this.item.title;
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
