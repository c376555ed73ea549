/*
 * When run, takes dialog 3 off the activity first, then shows a long toast with the
 * unable_to_get_track_info string.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177937ErrorToast implements Runnable
{
    final Audio177937 activity;
    
    Audio177937ErrorToast(final Audio177937 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
