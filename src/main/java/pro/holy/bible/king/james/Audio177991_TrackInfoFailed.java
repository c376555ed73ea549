package pro.holy.bible.king.james;

/**
 * When track info could not be read, closes dialog 3 on the owning Audio177991, clears its pending
 * task, fills the track-info fields from the AudioItem alone with blank artist, album, year and
 * Shoutcast fields, then shows dialog 2 and logs an error event.
 */
final class Audio177991_TrackInfoFailed implements Runnable {

    final Audio177991 owner;
    final AudioItem item;

    Audio177991_TrackInfoFailed(Audio177991 audio, AudioItem item) {
        this.owner = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.trackInfoScrollY = 0;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.logEvent("Audio",
                "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
