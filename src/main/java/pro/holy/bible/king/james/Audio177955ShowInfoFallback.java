/*
 * Runnable that shows the track-info dialog (2) from the AudioItem alone, without fetched
 * metadata, and logs the result as an AssetFileDescriptor error.
 */
package pro.holy.bible.king.james;

final class Audio177955ShowInfoFallback implements Runnable {
    final Audio177955 audio;
    final AudioItem audioItem;

    Audio177955ShowInfoFallback(Audio177955 audio, AudioItem audioItem) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Drops the pending lookup task and its item before the dialog is rebuilt.
        this.audio.trackInfoTask = null; this.audio.trackInfoItem = null;
        this.audio.prepareTrackInfoDialog();
        this.audio.trackInfoTitle = this.audioItem.title;
        // Artist, album, year and shoutcast are set to empty strings, so no values from an earlier
        // track remain.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.audioItem.description;
        // Each newly shown track info starts scrolled to the top.
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
