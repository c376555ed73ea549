/*
 * Runnable that closes the activity's dialog with id 3 and then shows the unable_to_get_track_info
 * message as a long toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177922ErrorToast implements Runnable {

    final Audio177922 activity;

    Audio177922ErrorToast(Audio177922 audio177922) {
        activity = audio177922;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
