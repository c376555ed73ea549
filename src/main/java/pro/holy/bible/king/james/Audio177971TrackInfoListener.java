/*
 * Turns a metadata result for one audio item into the Audio177971 track info dialog. It removes
 * dialog 3 and clears the activity's pending request. It then copies the item's title and
 * description and any artist, album and year into the activity's fields, shows dialog 2 and logs
 * an analytics event.
 */
package pro.holy.bible.king.james;

final class Audio177971TrackInfoListener
  implements TrackInfoListener
{
  final Audio177971 activity;
  final AudioItem item;

  Audio177971TrackInfoListener(Audio177971 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null; this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    // Null metadata leaves artist, album and year as empty strings rather than null.
    if (metadata != null)
    {
      this.activity.trackInfoArtist = metadata.artist;
      this.activity.trackInfoAlbum = metadata.album;
      this.activity.trackInfoYear = metadata.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.trackInfoScrollY = 0;
    this.activity.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
