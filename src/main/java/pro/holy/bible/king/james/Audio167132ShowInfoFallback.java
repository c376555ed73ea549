/*
 * Runnable posted when track info cannot be read: it removes dialog 3 and clears trackInfoTask on
 * Audio167132. It fills the info fields from the item alone, with title and description from the
 * item, the other fields empty and the scroll at the top. It then shows dialog 2 and logs an
 * AssetFileDescriptor error.
 */
package pro.holy.bible.king.james;

final class Audio167132ShowInfoFallback implements Runnable {
    final Audio167132 audio;
    final AudioItem item;

    Audio167132ShowInfoFallback(Audio167132 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.trackInfoScrollY = 0;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
