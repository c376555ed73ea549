package pro.holy.bible.king.james;

import android.widget.Toast;

/**
 * Closes the dialog and shows a long toast saying track info could not be loaded.
 */
class Audio178013ErrorToast implements Runnable
{
    final Audio178013 this$0;
    
    Audio178013ErrorToast(final Audio178013 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
