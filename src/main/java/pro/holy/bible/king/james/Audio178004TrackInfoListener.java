package pro.holy.bible.king.james;

final class Audio178004TrackInfoListener implements TrackInfoListener
{
    final Audio178004 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio178004TrackInfoListener(Audio178004 audio, AudioItem audioItem)
    {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata)
    {
        boolean fTrackInfo = true;

        // Dialog 3 is removed and IceCast events are unregistered before the track info dialog, 2,
        // is shown.
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;

        if (trackMetadata != null)
        {
            this.this$0.trackInfoArtist = trackMetadata.artist;
            this.this$0.trackInfoAlbum = trackMetadata.album;
            this.this$0.trackInfoYear = trackMetadata.year;
        }
        else
        {
            // When there is no metadata, the fields are set to empty strings instead of null so
            // the display code gets strings.
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        // Album art is loaded after all the text fields are set and before the display update and
        // the dialog.
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = fTrackInfo;
        this.this$0.pendingItem = null;
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info"
                , "MediaMetadata");
    }
}
