package pro.holy.bible.king.james;

final class Audio178014TrackInfoListener
  implements TrackInfoListener
{
  final Audio178014 this$0;
  final AudioItem val$a;

  Audio178014TrackInfoListener(Audio178014 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    // Dialog 3 is closed before dialog 2 with the track info is shown.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null;
    this.this$0.trackInfoTitle = this.val$a.title;
    // With no metadata the fields are set to empty strings, not left as they were, so values from
    // an earlier track do not show.
    if (metadata != null)
    {
      this.this$0.trackInfoArtist = metadata.artist;
      this.this$0.trackInfoAlbum = metadata.album;
      this.this$0.trackInfoYear = metadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$a.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.gettingTrackInfoItem = null;
    // Fields are all set before showDialog, which reads them for the dialog.
    this.this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
