package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177977ErrorToast implements Runnable {
    final Audio177977 this$0;

    Audio177977ErrorToast(Audio177977 audio) {
        this$0 = audio;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
