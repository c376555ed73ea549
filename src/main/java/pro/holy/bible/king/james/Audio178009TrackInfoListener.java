package pro.holy.bible.king.james;

/**
 * Fills the track info fields from the metadata and shows the info dialog with id 2.
 */
final class Audio178009TrackInfoListener
  implements TrackInfoListener
{
  final Audio178009 this$0;
  final AudioItem val$item;

  Audio178009TrackInfoListener(Audio178009 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    this.this$0.removeDialog(3);
    this.this$0.infoTask = null;
    this.this$0.trackInfoTitle = this.val$item.title;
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
      // Missing metadata leaves the fields as empty strings rather than null, so the dialog still
      // gets values.
      album = artist = year = "";
    }
    this.this$0.trackInfoArtist = artist;
    this.this$0.trackInfoAlbum = album;
    this.this$0.trackInfoYear = year;
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.pendingItem = null;
    this.this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
