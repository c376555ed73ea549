/*
 * Static state shared with the audio service's broadcasts. AudioServiceReceiver handles
 * state-change broadcasts. When a Paused state arrives while awaitingPausedItem is set, it stores
 * the broadcast's current item in currentItem and clears the flag. The fields are static, so every
 * user of this class sees the same values.
 */
package pro.holy.bible.king.james;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public abstract class InterstitialHelperBase {
    static LocalBroadcastManager localBroadcaster;
    static AudioServiceReceiver audioReceiver;
    static boolean awaitingPausedItem;
    static AudioItem currentItem;

    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            // Remember the current audio item when playback pauses while one is awaited
            if (intent != null && AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                // Enum.valueOf throws if the extra is missing or names no PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(intent.getStringExtra(AudioService.EXTRA_STATE));
                switch (state) {
                    case Paused:
                        // Only the first pause after the flag is set is captured; later pauses
                        // leave currentItem unchanged.
                        if (awaitingPausedItem) {
                            currentItem = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
                            awaitingPausedItem = false;
                        }
                        break;

                    case Playing:
                    case Preparing:
                    case Stopped:
                        break;
                }
            }
        }
    }
}
