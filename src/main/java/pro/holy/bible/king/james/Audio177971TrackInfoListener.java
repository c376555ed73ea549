package pro.holy.bible.king.james;

final class Audio177971TrackInfoListener
  implements TrackInfoListener
{
  final Audio177971 this$0;
  final AudioItem val$audioItem;

  Audio177971TrackInfoListener(Audio177971 paramAudio177971, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio177971;
    this.val$audioItem = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackMetadata paramTrackMetadata)
  {
    // Dialog 3 is closed and dialog 2 opened once the fields are filled, so the dialog shows this
    // track.
    this.this$0.removeDialog(3);
    this.this$0.trackInfoTask = null; this.this$0.pendingItem = null;
    this.this$0.trackInfoTitle = this.val$audioItem.title;
    if (paramTrackMetadata != null)
    {
      this.this$0.trackInfoArtist = paramTrackMetadata.artist;
      this.this$0.trackInfoAlbum = paramTrackMetadata.album;
      this.this$0.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      // Null metadata clears the fields, so values from the previous track do not stay on screen.
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$audioItem.description;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showingTrackInfo = true;
    this.this$0.trackInfoScrollY = 0;
    this.this$0.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
