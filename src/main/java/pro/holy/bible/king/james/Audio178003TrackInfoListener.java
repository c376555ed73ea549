/*
 * Handles the metadata callback for one track: closes dialog 3 and clears trackInfoTask. It fills
 * title and description from the track and artist, album and year from the metadata, clears
 * pendingItem and opens dialog 2.
 */
package pro.holy.bible.king.james;

final class Audio178003TrackInfoListener implements TrackInfoListener {
  final Audio178003 activity;
  final AudioItem track;

  Audio178003TrackInfoListener(Audio178003 activity, AudioItem track) {
    super();
    this.activity = activity;
    this.track = track;
  }

  @Override
  public final void onTrackInfo(TrackMetadata meta) {
    this.activity.removeDialog(3);
    this.activity.trackInfoTask = null;
    this.activity.trackInfoTitle = track.title;
    // A null meta gives empty artist, album and year; shoutcast is empty on both branches.
    if (meta != null) {
      this.activity.trackInfoArtist = meta.artist;
      this.activity.trackInfoAlbum = meta.album;
      this.activity.trackInfoYear = meta.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }

    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.track.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // The state is reset after the views are filled, unlike the error path in Audio178003ShowInfoFallback.
    this.activity.pendingItem = null;
    this.activity.showDialog(2);
    // The MediaMetadata label separates this path from the fallback's error label in the logged
    // events.
    Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
  }
}
