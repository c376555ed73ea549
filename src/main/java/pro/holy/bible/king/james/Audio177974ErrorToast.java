/*
 * Runnable that removes dialog 3 of an Audio177974 activity and shows a long toast saying track
 * info could not be retrieved.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class Audio177974ErrorToast implements Runnable {
      final Audio177974 owner;

    Audio177974ErrorToast(Audio177974 audio177974) {
owner= audio177974;       
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
    }
