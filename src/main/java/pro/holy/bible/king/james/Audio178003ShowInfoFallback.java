/*
 * Fills the activity's track-info fields from the track alone after clearing both trackInfoTask
 * and pendingItem. Artist, album, year and shoutcast are left empty, then dialog 2 opens and the
 * error label is logged.
 */
package pro.holy.bible.king.james;

final class Audio178003ShowInfoFallback implements Runnable {
  final Audio178003 activity;
  final AudioItem track;

  Audio178003ShowInfoFallback(Audio178003 activity, AudioItem track) {
    super();
    this.activity = activity;
    this.track = track;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = track.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = track.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // Opened last, once every field holds this track's values.
    this.activity.showDialog(2);
    Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}
