package pro.holy.bible.king.james;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's audio settings, kept in the app's default shared preferences.
 */
public final class PodcastPreferences {
    /** The name of the PlayerType that plays remote tracks. */
    static final String KEY_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** How remote tracks are played; STREAM unless another type is set. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
