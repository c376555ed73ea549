/*
 * Removes dialog 3 on the owner and then shows the unable-to-get-track-info string as a long
 * Toast.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;


            final class Audio178010ErrorToast implements Runnable {


                @Override
                public final void run() {
                    this.owner.removeDialog (3);
                    Toast.makeText (this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }


                /**
                 * The Toast uses the owner as its Context.
                 */
                final Audio178010 owner;


                Audio178010ErrorToast (Audio178010 owner) {this.owner = owner;}


            }
