package pro.holy.bible.king.james;

final class Audio177996$17 implements TrackInfoListener {
    
 final Audio177996 activity;
 final AudioItem item;
 
 Audio177996$17(Audio177996 audio177996, AudioItem i) {
  activity = audio177996;
  item = i;
 }

 @Override
 public final void onTrackInfo(TrackMetadata m) {

  // Dialog 3 is removed before dialog 2 is shown, so the two are never up at the same time.
  activity.removeDialog(3);

  Audio177996.access$5000(activity);

  activity.trackInfoTitle = item.title;
  // Missing metadata leaves empty strings rather than null, so the dialog fields can be set
  // directly.
  if (m != null) {
   activity.trackInfoArtist = m.artist;
   activity.trackInfoAlbum = m.album;
   activity.trackInfoYear = m.year;
  } else {
   activity.trackInfoArtist = "";
   activity.trackInfoAlbum = "";
   activity.trackInfoYear = "";
  }
  // This field is always cleared here, so a value from an earlier track does not carry over.
  activity.trackInfoShoutcast = "";
  activity.trackInfoDescription = item.description;

  Audio177996.access$4700(activity);

  // show the dialog
  activity.showingTrackInfo = true;
  Audio177996.access$5300(activity);
  activity.showDialog(2);
  Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
 }
}
