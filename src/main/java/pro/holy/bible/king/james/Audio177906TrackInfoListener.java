/*
 * Callback for read track metadata that closes dialog 3, fills the activity's track-info fields
 * from the item and, when present, the metadata, then opens dialog 2 and logs an analytics event.
 */
package pro.holy.bible.king.james;

final class Audio177906TrackInfoListener
  implements TrackInfoListener
{
  final Audio177906 activity;
  final AudioItem item;

  Audio177906TrackInfoListener(Audio177906 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata result)
  {
    this.activity.removeDialog(3);

    this.activity.removeCurrentAudioPlaybackItem();

    this.activity.trackInfoTitle = this.item.title;
    // A null result means no metadata was read, so artist, album and year become empty strings
    // while title and description still come from the item.
    if (result != null)
    {
      this.activity.trackInfoArtist = result.artist;
      this.activity.trackInfoAlbum = result.album;
      this.activity.trackInfoYear = result.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;

    this.activity.assembleDialogFields();

    this.activity.showingTrackInfo = true;

    this.activity.refreshControls();

    this.activity.showDialog(2);

    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
