package pro.holy.bible.king.james;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Marks a downloaded track in a cache file other than AudioCacheService's current one: the map
 * registered under that file name, or else the one saved in the file (a new one when there is
 * none), gets the key's file and its DOWNLOADED state and is saved. It answers SAVED or ERROR
 * with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started as a foreground
 * service, it shows a notification while it works.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String ACTION_SET_DOWNLOADED = "pro.holy.bible.king.james.AudioCacheUpdater.action.SET_DOWNLOADED";
    public static final String BROADCAST_SAVED = "pro.holy.bible.king.james.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "pro.holy.bible.king.james.AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "pro.holy.bible.king.james.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "pro.holy.bible.king.james.extra.KEY";
    public static final String EXTRA_PATH = "pro.holy.bible.king.james.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this, R.string.status_saving_audio_cache));
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result = BROADCAST_ERROR;
        // All three extras are required. If one is missing or empty, the answer is ERROR and
        // nothing is read or written.
        if (fileName != null && fileName.length() > 0 && key != null && key.length() > 0
                && path != null && path.length() > 0) {
            try {
                // A map registered with AudioCacheService is changed in place, so the service's
                // map and the file agree. Only otherwise is the file read, or a new map started
                // when there is no file.
                AudioCacheMap map = AudioCacheService.getCache(fileName);
                if (map == null) {
                    map = getFileStreamPath(fileName).exists()
                            ? AudioCacheLoader.read(this, fileName) : new AudioCacheMap(null);
                }
                map.setFilePath(key, path);
                map.setDownloaded(key, true);
                // setState comes last and tells the map's status listener, if it has one, that the
                // key is DOWNLOADED.
                map.setState(key, CacheItem.CacheState.DOWNLOADED);
                // Saved even when the map was only read here, since nothing else holds it.
                AudioCacheSaver.write(this, fileName, map);
                result = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All request extras are copied into the answer, so the receiver gets KEY, PATH and the
        // autoplay extras back on both SAVED and ERROR.
        if (intent.getExtras() != null) {
            broadcast.putExtras(intent.getExtras());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
