package pro.holy.bible.king.james;

final class Audio178004$18 implements Runnable
{
    final Audio178004 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio178004$18(Audio178004 audio, AudioItem audioItem)
    {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        Audio178004.unregisterIceCastEvents(this.this$0);
        // Here the display is refreshed before the fields are set, unlike the metadata path, so
        // this update shows the previous values.
        Audio178004.updateTrackInfo(this.this$0);
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        Audio178004.loadAlbumArt(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info"
                , "Error (AssetFileDescriptor)");
    }
}
