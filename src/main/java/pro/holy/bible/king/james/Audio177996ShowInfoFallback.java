/*
 * Runnable that shows track info for an AudioItem with no metadata: it removes dialog 3, clears
 * infoTask, uses the item's title and description with the other fields blank, resets the scroll,
 * shows dialog 2 and logs the AssetFileDescriptor error label.
 */
package pro.holy.bible.king.james;

final class Audio177996ShowInfoFallback implements Runnable {
    
 final Audio177996 activity;
 final AudioItem item;
 
 Audio177996ShowInfoFallback(Audio177996 audio177996, AudioItem i) {
  activity = audio177996;
  item = i;
 }

 @Override
 public final void run() {
  activity.removeDialog(3);

  activity.infoTask = null;
  activity.trackInfoScrollY = 0;
    
  // no metadata so use what we have
  activity.trackInfoTitle = item.title;
  activity.trackInfoArtist = "";
  activity.trackInfoAlbum = "";
  activity.trackInfoYear = "";
  activity.trackInfoShoutcast = "";
  activity.trackInfoDescription = item.description;

  activity.trackInfoScrollY = 0;

  // show the dialog
  activity.showingTrackInfo = true;
  activity.showDialog(2);
  Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
 }
}
