/*
 * Shows the track info dialog with only the item's own title and description when track details
 * could not be read. Before that, it dismisses the progress dialog and clears the activity's
 * pending lookup task and item. Artist, album, year and stream fields are blanked, the scroll
 * position is reset to the top, and an analytics event records this error path.
 */
package pro.holy.bible.king.james;

final class ShowTrackInfoErrorTask implements Runnable{
  final Audio177982 activity;
  final AudioItem item;

  ShowTrackInfoErrorTask(Audio177982 activity, AudioItem item){
    this.activity=activity;
    this.item=item;
  }

  @Override
  public final void run(){
    // Dialog 3 is the progress dialog, dialog 2 the track info dialog
    activity.removeDialog(3);
    activity.infoTask = null; activity.pendingItem = null;
    activity.trackInfoScrollY = 0;
    activity.trackInfoTitle=item.title;
    activity.trackInfoArtist="";
    activity.trackInfoAlbum="";
    activity.trackInfoYear="";
    activity.trackInfoShoutcast="";
    activity.trackInfoDescription=item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo=true;
    activity.showDialog(2);
    Analytics.logEvent(
      "Audio",
      "Show Track Info",
      "Error (AssetFileDescriptor)");
  }
}
