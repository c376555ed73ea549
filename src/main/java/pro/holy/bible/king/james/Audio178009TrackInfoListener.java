/*
 * Handles the metadata callback for one item: closes dialog 3, clears infoTask and gathers artist,
 * album and year into locals. It writes them with the item's title and description to the
 * activity, clears pendingItem and opens dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio178009TrackInfoListener
  implements TrackInfoListener
{
  final Audio178009 activity;
  final AudioItem item;

  Audio178009TrackInfoListener(Audio178009 audio, AudioItem item)
  {
    this.activity = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    this.activity.removeDialog(3);
    this.activity.infoTask = null;
    this.activity.trackInfoTitle = this.item.title;
    String artist;
    String album;
    String year;
    if (metadata != null)
    {
      artist = metadata.artist;
      album = metadata.album;
      year = metadata.year;
    }
    else
    {
      // The chained assignment sets all three locals to the empty string when metadata is null.
      album = artist = year = "";
    }
    this.activity.trackInfoArtist = artist;
    this.activity.trackInfoAlbum = album;
    this.activity.trackInfoYear = year;
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
