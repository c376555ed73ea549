/*
 * Closes the progress dialog and shows a long toast saying the track info could not be read; no
 * dialog opens.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class TrackInfoUnavailableTask implements Runnable{
  final Audio177982 activity;

  TrackInfoUnavailableTask(Audio177982 activity){
    this.activity=activity;
  }

  @Override
  public final void run(){
    // Dialog 3 is the progress dialog
    activity.removeDialog(3);
    Toast.makeText(
      activity,
      R.string.unable_to_get_track_info,
      Toast.LENGTH_LONG).show();
  }
}
