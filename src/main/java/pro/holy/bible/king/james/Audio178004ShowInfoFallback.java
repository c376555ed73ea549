package pro.holy.bible.king.james;

final class Audio178004ShowInfoFallback implements Runnable
{
    final Audio178004 this$0;
    final /* synthetic */ AudioItem val$audioItem;

    Audio178004ShowInfoFallback(Audio178004 audio, AudioItem audioItem)
    {
        this.this$0 = audio;
        this.val$audioItem = audioItem;
    }

    @Override
    public final void run()
    {
        this.this$0.removeDialog(3);
        this.this$0.pendingTask = null;
        // Here the display is refreshed before the fields are set, unlike the metadata path, so
        // this update shows the previous values.
        this.this$0.pendingItem = null;
        this.this$0.trackInfoTitle = this.val$audioItem.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$audioItem.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info"
                , "Error (AssetFileDescriptor)");
    }
}
