package pro.holy.bible.king.james;

final class Audio177940$17 implements MetadataCallback
{
    final Audio177940 this$0;
    final AudioItem item;

    Audio177940$17(Audio177940 audio, AudioItem a)
    {
        this$0 = audio;
        item = a;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 with the track info is shown.
        this$0.removeDialog(3);
        Audio177940.access$5000(this$0);
        this$0.trackInfoTitle = item.title;
        // With no metadata, artist, album and year are cleared so values from an earlier track are
        // not shown.
        if (trackmetadata != null)
        {
            this$0.trackInfoArtist = trackmetadata.artist;
            this$0.trackInfoAlbum = trackmetadata.album;
            this$0.trackInfoYear = trackmetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Audio177940.access$4700(this$0);
        this$0.showingTrackInfo = true;
        Audio177940.access$5300(this$0);
        this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
