/*
 * Runnable that opens a minimal track info dialog. It closes dialog 3, drops the pending task and
 * item, takes the title and description from the item, blanks artist, album, year and stream text,
 * and shows dialog 2 scrolled to the top.
 */
package pro.holy.bible.king.james;

final class Audio177959ShowInfoFallback implements Runnable {
    Audio177959ShowInfoFallback(Audio177959 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    Audio177959 audio = null;
    AudioItem item = null;

            @Override
            public final void run() {
                // We're done loading the track info
                audio.removeDialog(3);
                // Clearing both fields first marks the lookup as finished before the dialog is
                // filled and shown.
                audio.trackInfoTask = null; audio.pendingTrackItem = null;
                audio.trackInfoScrollY = 0;

                audio.trackInfoTitle = item.title;
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
                audio.trackInfoShoutcast = "";
                audio.trackInfoDescription = item.description;

                audio.trackInfoScrollY = 0;
                audio.showingTrackInfo = true;

                // Show the track info
                audio.showDialog(2);

                Analytics.logEvent("Audio",
                                    "Show Track Info",
                                    "Error (AssetFileDescriptor)");
            }
        }
