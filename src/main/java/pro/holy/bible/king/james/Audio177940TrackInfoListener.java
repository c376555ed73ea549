package pro.holy.bible.king.james;

final class Audio177940TrackInfoListener implements TrackInfoListener
{
    final Audio177940 this$0;
    final AudioItem item;

    Audio177940TrackInfoListener(Audio177940 audio, AudioItem a)
    {
        this$0 = audio;
        item = a;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // Dialog 3 is removed before dialog 2 with the track info is shown.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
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
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
