/*
 * Fills the activity's track info fields from TrackMetadata and opens the track info dialog once a
 * lookup finishes. The progress dialog is removed and the pending task and item are cleared first.
 * Title and description come from the AudioItem, and the stream field is cleared.
 */
package pro.holy.bible.king.james;

final class ShowTrackInfoMetadataListener implements TrackInfoListener{
  final Audio177982 activity;
  final AudioItem item;

  ShowTrackInfoMetadataListener(Audio177982 activity, AudioItem item){
    this.activity=activity;
    this.item=item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata){
    // Dialog 3 is the progress dialog, dialog 2 the track info dialog
    activity.removeDialog(3);
    activity.infoTask = null; activity.pendingItem = null;
    activity.trackInfoTitle=item.title;
    // A null metadata leaves artist, album and year as empty strings, so the dialog still opens.
    if(metadata!=null){
      activity.trackInfoArtist=metadata.artist;
      activity.trackInfoAlbum=metadata.album;
      activity.trackInfoYear=metadata.year;
    }else{
      activity.trackInfoArtist="";
      activity.trackInfoAlbum="";
      activity.trackInfoYear="";
    }
    activity.trackInfoShoutcast="";
    activity.trackInfoDescription=item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo=true;
    activity.trackInfoScrollY = 0;
    activity.showDialog(2);
    Analytics.logEvent(
      "Audio",
      "Show Track Info",
      "MediaMetadata");
  }
}
