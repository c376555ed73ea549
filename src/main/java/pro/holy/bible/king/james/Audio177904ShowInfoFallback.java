/*
 * Runnable posted when track info cannot be read: it removes dialog 3 and clears infoTask on
 * Audio177904. It fills the info fields from the item alone, with title and description from the
 * item, the other fields empty and the scroll at the top. It then shows dialog 2 and logs an
 * AssetFileDescriptor error.
 */
package pro.holy.bible.king.james;

final class Audio177904ShowInfoFallback implements Runnable {
    final Audio177904 audio;
    final AudioItem item;

    Audio177904ShowInfoFallback(Audio177904 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.infoTask = null;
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
