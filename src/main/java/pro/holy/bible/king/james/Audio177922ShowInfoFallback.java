/*
 * Runnable that shows track info for one item from the item alone, with artist, album, year and
 * stream fields left empty. It closes dialog 3, refreshes the activity's controls and track info
 * views, marks track info as showing, opens dialog 2 and logs this fallback path to analytics.
 */
package pro.holy.bible.king.james;

final class Audio177922ShowInfoFallback implements Runnable {

    final AudioItem item;
    final Audio177922 activity;

    Audio177922ShowInfoFallback(Audio177922 audio177922, AudioItem audioitem) {
        activity = audio177922;
        item = audioitem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.refreshControls();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
