package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177934ErrorToast
implements Runnable {
    final Audio177934 this$0;

    Audio177934ErrorToast(Audio177934 audio177934) {
        this.this$0 = audio177934;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
