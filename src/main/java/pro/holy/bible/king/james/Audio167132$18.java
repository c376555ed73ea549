package pro.holy.bible.king.james;

/**
 * Fallback when metadata cannot be read: shows the track-info dialog with only title and
 * description filled.
 */
final class Audio167132$18 implements Runnable {
    final Audio167132 audio;
    final AudioItem item;

    Audio167132$18(Audio167132 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first so that it does not stay open beneath the info dialog.
        audio.removeDialog(3);
        Audio167132.access$5000(audio);
        Audio167132.access$5300(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio167132.access$4700(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
