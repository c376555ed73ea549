/*
 * Applies a track info result for one AudioItem to the Audio177996 activity: it removes dialog 3,
 * clears infoTask, fills the trackInfo fields from the item and the metadata, resets the scroll,
 * shows dialog 2 and logs the event.
 */
package pro.holy.bible.king.james;

final class Audio177996TrackInfoListener implements TrackInfoListener {
    
 final Audio177996 activity;
 final AudioItem item;
 
 Audio177996TrackInfoListener(Audio177996 audio177996, AudioItem i) {
  activity = audio177996;
  item = i;
 }

 @Override
 public final void onTrackInfo(TrackMetadata m) {

  activity.removeDialog(3);

  activity.infoTask = null;

  activity.trackInfoTitle = item.title;
  // Null metadata gives empty strings for artist, album and year.
  if (m != null) {
   activity.trackInfoArtist = m.artist;
   activity.trackInfoAlbum = m.album;
   activity.trackInfoYear = m.year;
  } else {
   activity.trackInfoArtist = "";
   activity.trackInfoAlbum = "";
   activity.trackInfoYear = "";
  }
  activity.trackInfoShoutcast = "";
  activity.trackInfoDescription = item.description;

  activity.trackInfoScrollY = 0;

  // show the dialog
  activity.showingTrackInfo = true;
  activity.trackInfoScrollY = 0;
  activity.showDialog(2);
  Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
 }
}
