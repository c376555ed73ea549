package pro.holy.bible.king.james;

final class Audio177922ShowInfoFallback implements Runnable {

    final AudioItem item;
    final Audio177922 this$0;

    Audio177922ShowInfoFallback(Audio177922 audio177922, AudioItem audioitem) {
        this$0 = audio177922;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.clearTrackInfo();
        this$0.refreshControls();
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
        // The event label records that the info came from the error path.
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
