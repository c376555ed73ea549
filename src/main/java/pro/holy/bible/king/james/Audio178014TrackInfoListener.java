/*
 * Callback for a finished metadata lookup on an Audio178014 activity. It dismisses dialog 3 and
 * drops the task reference. It fills artist, album and year from the metadata, with title and
 * description from the item, and resets the scroll position. It then clears the pending item,
 * shows dialog 2 and logs an event.
 */
package pro.holy.bible.king.james;

final class Audio178014TrackInfoListener
  implements TrackInfoListener
{
  final Audio178014 activity;
  final AudioItem item;

  Audio178014TrackInfoListener(Audio178014 audio, AudioItem item)
  {
    activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    // With null metadata, artist, album and year fall back to empty strings, so the dialog still
    // opens with the item's own text.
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
    // The pending item is cleared only after every field and the flag are set, just before dialog
    // 2 is shown.
    this.activity.gettingTrackInfoItem = null;
    this.activity.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
