package pro.holy.bible.king.james;

import android.widget.Toast;

final class TrackInfoUnavailableTask implements Runnable {
  final Audio178011 this$0;

  TrackInfoUnavailableTask( Audio178011 own) {
    this$0 = own;
  }

  @Override
  public final void run() {
    // Dismisses dialog 3 and shows a long toast in place of the track info dialog.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
