/*
 * Runnable that closes dialog 3 and opens track-info dialog 2 using only the item's title and
 * description, with artist, album, year and shoutcast blanked, then logs an analytics event
 * marking the error path.
 */
package pro.holy.bible.king.james;

final class Audio177906ShowInfoFallback
  implements Runnable
{
  final Audio177906 activity;
  final AudioItem item;

  Audio177906ShowInfoFallback(Audio177906 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);

    this.activity.removeCurrentAudioPlaybackItem();

    this.activity.refreshControls();

    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // All track-info fields are assigned before assembleDialogFields and showDialog(2) run.
    this.activity.assembleDialogFields();

    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);

    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
