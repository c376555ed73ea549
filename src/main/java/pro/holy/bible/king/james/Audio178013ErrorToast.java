/*
 * Runnable that dismisses dialog 3 on an Audio178013 activity, then shows a long toast with the
 * unable_to_get_track_info message.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

class Audio178013ErrorToast implements Runnable
{
    final Audio178013 activity;
    
    Audio178013ErrorToast(final Audio178013 activity) {
        this.activity = activity;
    }
    
    @Override
    public void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
