/*
 * Closes the player's dialog 3 and shows a long toast saying track info could not be obtained.
 */
package pro.holy.bible.king.james;

import android.widget.Toast;

final class PlayerTrackInfoError implements Runnable {
	final Audio177975 player;
	
	
	PlayerTrackInfoError(Audio177975 player) {
		this.player = player;
	}

	@Override
	public final void run() {
		
		player.removeDialog(3);

		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
} //PlayerTrackInfoError
