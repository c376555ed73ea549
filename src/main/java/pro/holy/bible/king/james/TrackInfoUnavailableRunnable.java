/*
 * Handles the case where no track info can be shown: it closes dialog 3 and shows a long toast
 * instead of opening the track-info dialog.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class TrackInfoUnavailableRunnable implements Runnable {
    final Audio177995 activity;

    TrackInfoUnavailableRunnable(Audio177995 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);

        Toast.makeText(activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
