package pro.holy.bible.king.james;

/**
 * Fills the track info fields from metadata and shows dialog 2 in place of dialog 3.
 */
final class Audio177992TrackInfoListener
    implements TrackInfoListener
{

    final Audio177992 this$0;
    final AudioItem    val$item;


    Audio177992TrackInfoListener(Audio177992 audio177992, AudioItem audioitem)
    {
        this$0 = audio177992;
        val$item = audioitem;
    }


    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$item.title;
        // Without metadata, the artist, album and year are blank, so the dialog still opens with
        // the title and description.
        if (trackMetadata != null)
        {
            this$0.trackInfoArtist = trackMetadata.artist;
            this$0.trackInfoAlbum = trackMetadata.album;
            this$0.trackInfoYear = trackMetadata.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, because this path carries no stream metadata.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.trackInfoScrollY = 0;
        this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
