package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177922ErrorToast implements Runnable {

    final Audio177922 this$0;

    Audio177922ErrorToast(Audio177922 audio177922) {
        this$0 = audio177922;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
