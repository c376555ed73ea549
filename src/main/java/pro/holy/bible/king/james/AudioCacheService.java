/*
 * Keeps a map of audio download entries, keyed by source URI, for one named cache file at a time,
 * and keeps other maps in a static registry under their file names. Downloads, loading, saving and
 * out-of-file updates are handed to separate services through intents. Their local broadcasts come
 * back to four inner receivers, which update the map and re-send results under this service's own
 * AudioCache actions. The pendingDownloads set and the activeDownloads counter decide when the
 * service leaves the foreground. When that counter falls to zero, the current map is saved if it
 * changed. A load queued in queuedFile starts only after the running save reports back.
 */
package pro.holy.bible.king.james;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as the cache binding handed to clients through onBind. It also handles start commands, so
 * both paths share the state below.
 */
public class AudioCacheService extends Service implements CacheBinding {

    /**
     * Registry of maps by cache file name, shared by every instance because it is static. It stays
     * null until registerCache first stores a map, and getCache and the loader handler allow for
     * that.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Set in onCreate; every broadcast method and the receiver registration depend on it.
     */
    LocalBroadcastManager localBroadcast;

    /**
     * Name of the file whose map is held in cache. An empty value means no file is chosen yet, and
     * switchTo then carries the existing entries into the first file it selects.
     */
    private String currentFile = "";
    /**
     * The file a loader is running for. startLoader refuses a second start for the same name. The
     * loader receiver accepts CANCELLED, FILE_NOT_FOUND and ERROR only for this name and resets it
     * to an empty string.
     */
    private String loadingFile;
    /**
     * The file the saver is writing. startSaver skips a request for the same name. The saver
     * receiver reacts only to results for this name.
     */
    private String savingFile;
    /**
     * Read by the saver receiver, which starts a load for it after the running save ends. It is
     * cleared once that load starts or finishes.
     */
    private String queuedFile = "";

    /**
     * Together with lastActivityTime it drives hasChangedSinceSave. For example, activity at 5000
     * ms after a save at 4000 ms means the map needs saving.
     */
    private long lastSaveTime;
    private long lastActivityTime;

    /**
     * Source URIs whose download this service is still tracking. It is set back to null each time
     * it becomes empty, so every reader checks for null first, as isPending does.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads holding the foreground notification. download raises it, and each terminal
     * download or updater event lowers it. It is clamped at zero, and reaching zero saves if
     * changed and stops the foreground.
     */
    private int activeDownloads;

    private NotificationManager notificationManager;
    /**
     * Built once in getNotificationBuilder and reused, so the initial foreground notification and
     * the progress updates come from one builder.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handles FileDownloader broadcasts. An event counts for this map when its
     * AUDIO_CACHE_FILENAME extra equals currentFile, or when its URI is an entry of the current
     * map. Other events are dropped, except DOWNLOADED for another file, which is passed to the
     * updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheKey = intent.getStringExtra("pro.holy.bible.king.james.extra.AUDIO_CACHE_FILENAME");
            // A missing file-name extra yields false, so such events rely only on the hasEntry
            // check.
            final boolean isCurrentFile = (null != cacheKey && cacheKey.equals(currentFile));

            if ("pro.holy.bible.king.james.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String uriSource = intent.getStringExtra("pro.holy.bible.king.james.extra.FROM_URI");
                final String targetPath;

                if (null == uriSource || uriSource.length() <= 0) {
                    return;
                }

                // Drops progress for items that are neither tagged with the current file nor
                // present in the current map, for example after switchTo has changed the map.
                if (!isCurrentFile && !cache.hasEntry(uriSource)) {
                    return;
                }

                targetPath = intent.getStringExtra("pro.holy.bible.king.james.extra.TO_PATH");
                cache.setState(uriSource, CacheItem.CacheState.DOWNLOADING);
                // Tracked here as well, so a terminal event later lowers the counter; the set
                // ignores a URI already added by download.
                addPending(uriSource);

                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("pro.holy.bible.king.james.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", uriSource);
                broadcastIntent.putExtra("pro.holy.bible.king.james.extra.TO_PATH", targetPath);
                // Relays the start to listeners with the same source and target extras.
                localBroadcast.sendBroadcast(broadcastIntent);
            }

            if ("pro.holy.bible.king.james.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String uriSource = intent.getStringExtra("pro.holy.bible.king.james.extra.FROM_URI");
                final String targetPath;
                final boolean pending;
                boolean autoplay;
                PendingIntent pendingIntent;
                String audioCacheKey;

                if (null == uriSource || uriSource.length() <= 0) {
                    return;
                }

                // Updates the current map only. The forwarding block further down is decided
                // separately from this one.
                if (isCurrentFile || cache.hasEntry(uriSource)) {
                    targetPath = intent.getStringExtra("pro.holy.bible.king.james.extra.TO_PATH");
                    cache.setDownloaded(uriSource, true);
                    cache.setState(uriSource, CacheItem.CacheState.DOWNLOADED);

                    // The autoplay PendingIntent is fired here, once the file is on disk. A
                    // cancelled PendingIntent only means nothing is played.
                    if (autoplay = intent.getBooleanExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false)) {
                        if (null != (pendingIntent = intent.getParcelableExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT"))) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored) {}
                        }
                    }

                    // Computed before the removal below, because after it isPending would return
                    // false for this URI.
                    pending = isCurrentFile || isPending(uriSource);

                    if (null != pendingDownloads) {
                        pendingDownloads.remove(uriSource);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(uriSource, targetPath);

                    // For example, with two downloads active, the first DOWNLOADED brings the
                    // counter to 1 and the foreground stays. The second brings it to 0, which
                    // saves and removes the notification.
                    if (pending) {
                        activeDownloads--;
                        if (0 >= activeDownloads) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

                if (!isCurrentFile) {
                    // the item belongs to another cache file, let the updater write it there
                    audioCacheKey = cacheKey;
                    final String path = intent.getStringExtra("pro.holy.bible.king.james.extra.TO_PATH");

                    // The cache file name, source and target path must all be non-empty. A
                    // broadcast with no file-name extra ends here without contacting the updater.
                    if (   audioCacheKey == null || audioCacheKey.isEmpty()
                        || uriSource == null || uriSource.isEmpty()
                        || path == null || path.isEmpty()) {
                        return;
                    }

                    // All original extras are copied first, which includes the autoplay flag and
                    // PendingIntent. The file name, key and path are then set under the updater's
                    // extra names.
                    final Intent updaterIntent = new Intent("pro.holy.bible.king.james.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                    if (null != intent)
                        updaterIntent.putExtras(intent.getExtras());

                    updaterIntent.putExtra("pro.holy.bible.king.james.extra.AUDIO_CACHE_FILENAME", audioCacheKey);
                    updaterIntent.putExtra("pro.holy.bible.king.james.extra.KEY", uriSource);
                    updaterIntent.putExtra("pro.holy.bible.king.james.extra.PATH", path);

                    // Started as a foreground service, so the updater can be launched while the
                    // app is in the background on newer Android versions.
                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                }
            }
            else if ("pro.holy.bible.king.james.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String uriSource, targetPath, targetFileName;
                long progressBytes, totalBytes;
                int index;

                uriSource = intent.getStringExtra("pro.holy.bible.king.james.extra.FROM_URI");
                if (null == uriSource || uriSource.length() <= 0) {
                    return;
                }

                if (!isCurrentFile && !cache.hasEntry(uriSource)) {
                    return;
                }

                progressBytes = intent.getLongExtra("pro.holy.bible.king.james.extra.PROGRESS_BYTES", 0);
                totalBytes = intent.getLongExtra("pro.holy.bible.king.james.extra.TOTAL_BYTES", 0);
                targetPath = intent.getStringExtra("pro.holy.bible.king.james.extra.TO_PATH");

                // The notification shows only the last path segment. A slash is tried first, then
                // a backslash. For example, "/files/audio/gen01.mp3" gives "gen01.mp3", and a path
                // with neither separator is shown whole. A missing path gives an empty text.
                if (null != targetPath) {
                    if (0 <= (index = targetPath.lastIndexOf('/'))) {
                        targetFileName = targetPath.substring(index + 1);
                    } else {
                        if (0 <= (index = targetPath.lastIndexOf('\\'))) {
                            targetFileName = targetPath.substring(index + 1);
                        } else {
                            targetFileName = targetPath;
                        }
                    }
                }
                else {
                    targetFileName = "";
                }

                // A missing byte-count extra defaults to 0. The determinate bar then has maximum
                // 0.
                Notification notification = getNotificationBuilder()
                        .setContentText(targetFileName)
                        .setProgress((int) totalBytes, (int) progressBytes, false)
                        .build();

                // Uses the same id as startForeground in download, so this replaces the foreground
                // notification instead of adding a second one.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if ("pro.holy.bible.king.james.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriSource = intent.getStringExtra("pro.holy.bible.king.james.extra.FROM_URI");
                boolean pending;

                if (null == uriSource || uriSource.length() <= 0) {
                    return;
                }

                if (!isCurrentFile && !cache.hasEntry(uriSource)) {
                    return;
                }

                // No broadcast is sent for a cancel; listeners learn of it only through the
                // STATUS_CHANGE sent by the map's status callback.
                cache.setState(uriSource, CacheItem.CacheState.CANCELLED);

                pending = isCurrentFile || isPending(uriSource);

                if (null != pendingDownloads) {
                    pendingDownloads.remove(uriSource);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                if (pending) {
                    activeDownloads--;
                    if (0 >= activeDownloads) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if ("pro.holy.bible.king.james.FileDownloader.broadcast.ERROR".equals(action)) {
                String uriSource = intent.getStringExtra("pro.holy.bible.king.james.extra.FROM_URI");
                boolean pending;

                if (null == uriSource || uriSource.length() <= 0) {
                    return;
                }

                if (!isCurrentFile && !cache.hasEntry(uriSource)) {
                    return;
                }

                cache.setState(uriSource, CacheItem.CacheState.ERROR);

                // As in the other terminal cases, pending is read before the set is changed.
                pending = isCurrentFile || isPending(uriSource);

                final String errorMessage = intent.getStringExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE");
                // A downloader message is relayed in the FILE extra. Without one, the generic
                // error with an empty FILE is sent.
                if (null != errorMessage && errorMessage.length() > 0) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("pro.holy.bible.king.james.AudioCache.broadcast.ERROR");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("pro.holy.bible.king.james.extra.FILE", errorMessage);
                    localBroadcast.sendBroadcast(broadcastIntent);
                }
                else {
                    broadcastError();
                }

                // Unlike the cancel case, the URI is removed from the set only when it counted as
                // pending.
                if (pending) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(uriSource);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (0 >= activeDownloads) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }

                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader broadcasts in two modes, chosen by the MERGE_AND_DELETE extra.
     * Normal mode finishes a load for the current file. Merge mode folds another file's map into
     * the current one and deletes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("pro.holy.bible.king.james.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final boolean mergeAndDelete;
                final String fileName;
                boolean selected = false;
                AudioCacheMap map;

                fileName = intent.getStringExtra("pro.holy.bible.king.james.extra.FILENAME");
                if (null == fileName || fileName.length() <= 0) {
                    return;
                }

                mergeAndDelete = intent.getBooleanExtra("pro.holy.bible.king.james.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Merging the current file into itself is skipped, and so is a name with no
                    // map in the registry. In both cases nothing is broadcast.
                    if (!fileName.equals(currentFile)) {
                        map = getCache(fileName);
                        if (null != map) {
                            map.deleteCallback = mapDeleteCallback;
                            map.statusListener = cacheStatusCallback;
                            // The in-use entries are merged into the loaded map, which then
                            // becomes the current map under currentFile's name. For example, if
                            // current file "a" holds X and file "b" loaded Y, the map for "b"
                            // gains X and is registered as "a".
                            if (map != cache && null != cache)
                                map.mergeFrom(cache);
                            cache = map;
                            registerCache(currentFile, cache);

                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs as a task and its result is not checked.
                            final File cacheFile = getFileStreamPath(fileName);
                            final String deleteTaskPath = cacheFile.getAbsolutePath();
                            if (cacheFile.exists()) {
                                // the merged cache file is no longer needed, the result is ignored
                                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                    @Override
                                    public void onDeleteFinished(boolean success) { }
                                }).execute(deleteTaskPath);
                            }

                            // The persistent flag makes later loadAndMerge calls skip this name.
                            // Removing it from the registry leaves the merged map reachable only
                            // under currentFile.
                            markNotFound(AudioCacheService.this, fileName);

                            if (null != cacheMaps) {
                                cacheMaps.remove(fileName);
                            }
                            selected = true;
                        }
                    }

                    if (selected) {
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                }
                else {
                    // Results for a file that is no longer current are ignored. selectCache then
                    // reuses the registered map and merges the in-use entries into it. If no map
                    // were registered, the fresh map's startLoader call would do nothing, because
                    // loadingFile still holds this name; it is cleared only after.
                    if (fileName.equals(currentFile)) {
                        selectCache(fileName, true);
                        if (fileName.equals(queuedFile)) {
                            queuedFile = "";
                        }
                        lastActivityTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            }
            else if ("pro.holy.bible.king.james.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName;

                fileName = intent.getStringExtra("pro.holy.bible.king.james.extra.FILENAME");
                // Only the file being loaded produces a broadcast; a cancel for any other name is
                // ignored.
                if (null != fileName && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("pro.holy.bible.king.james.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName;
                final boolean mergeAndDelete;

                fileName = intent.getStringExtra("pro.holy.bible.king.james.extra.FILENAME");

                mergeAndDelete = intent.getBooleanExtra("pro.holy.bible.king.james.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is recorded so it is not requested again. A null
                // name is ignored by markNotFound.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (null != fileName && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("pro.holy.bible.king.james.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName;

                fileName = intent.getStringExtra("pro.holy.bible.king.james.extra.FILENAME");

                // Merge-mode errors are silent and are not marked as not found, so a later
                // loadAndMerge may try the same file again.
                if (!intent.getBooleanExtra("pro.holy.bible.king.james.extra.MERGE_AND_DELETE", false) && null != fileName && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for savingFile only. Each of the three outcomes clears
     * savingFile and then starts the queued load, if any, so a load never overlaps the save that
     * was running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("pro.holy.bible.king.james.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("pro.holy.bible.king.james.extra.FILENAME");
                if (null == fileName || !fileName.equals(savingFile)) {
                    return;
                }

                // Only a successful save moves this time forward. After a cancel or error,
                // hasChangedSinceSave stays true and the next saveIfChanged tries again.
                lastSaveTime = System.currentTimeMillis();
                broadcastSaved(fileName);
                savingFile = "";
                if (null != queuedFile && queuedFile.length() > 0) {
                    startLoader(queuedFile);
                    queuedFile = "";
                }
            }
            else if ("pro.holy.bible.king.james.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("pro.holy.bible.king.james.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (null != queuedFile && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("pro.holy.bible.king.james.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("pro.holy.bible.king.james.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (null != queuedFile && queuedFile.length() > 0) {
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the updater started by the downloader receiver for items of other cache
     * files. Its SAVED event is the completion point for such downloads. The autoplay extras
     * copied into the updater intent are acted on here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("pro.holy.bible.king.james.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String uriSource;
                final String targetPath;
                boolean autoplay;
                PendingIntent pendingIntent;

                uriSource = intent.getStringExtra("pro.holy.bible.king.james.extra.KEY");
                if (null == uriSource || uriSource.length() <= 0) {
                    return;
                }

                targetPath = intent.getStringExtra("pro.holy.bible.king.james.extra.PATH");

                if (autoplay = intent.getBooleanExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false)) {
                    if (null != (pendingIntent = intent.getParcelableExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT"))) {
                        try {
                            pendingIntent.send();
                        }
                        catch (PendingIntent.CanceledException ignored) {}
                    }
                }

                // A URI that is not pending has already been released, or was never counted, so
                // only the DOWNLOADED relay is sent. The counter is left alone.
                if (!isPending(uriSource)) {
                    AudioCacheService.this.broadcastDownloaded(uriSource, targetPath);
                    return;
                }

                if (null != pendingDownloads) {
                    pendingDownloads.remove(uriSource);
                    if (pendingDownloads.isEmpty()) {
                        pendingDownloads = null;
                    }
                }

                AudioCacheService.this.broadcastDownloaded(uriSource, targetPath);

                activeDownloads--;
                if (0 >= activeDownloads) {
                    activeDownloads = 0;
                    saveIfChanged();
                    stopForeground(true);
                }

                return;
            }

            // A cancelled or failed update only releases a pending key and sends nothing to
            // listeners.
            if ("pro.holy.bible.king.james.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key;

                key = intent.getStringExtra("pro.holy.bible.king.james.extra.KEY");
                if (null != key && key.length() > 0 && isPending(key)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (0 >= activeDownloads) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }

                return;
            }

            if ("pro.holy.bible.king.james.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key;

                key = intent.getStringExtra("pro.holy.bible.king.james.extra.KEY");
                if (null != key && key.length() > 0 && isPending(key)) {
                    if (null != pendingDownloads) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    activeDownloads--;
                    if (0 >= activeDownloads) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Services are created by the system, which needs a public no-argument constructor.
     */
    public AudioCacheService() {
    }

    /**
     * Ignores a null or empty key. A null map removes the key's entry, and any other map replaces
     * the entry stored for that key.
     */
    public static void registerCache(final String key, final AudioCacheMap map) {
        if (null != key && key.length() > 0) {
            if (null == cacheMaps) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (null != cacheMaps) {
                if (null != map) {
                    cacheMaps.put(key, map);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, before any registration, or when no map is stored under the
     * key.
     */
    public static AudioCacheMap getCache(final String key) {
        if (null != key && key.length() > 0 && null != cacheMaps) {
            return cacheMaps.get(key);
        }

        return null;
    }

    /**
     * Writes the current map under the given name, which may differ from currentFile. startSaver
     * registers the map under that name first.
     */
    private void saveCache(final String option) {
        startSaver(option, cache);
    }

    /**
     * Saves only when activity is newer than the last successful save, and always under
     * currentFile.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    /**
     * Records the flag "notfound_" plus the file name in the private "AudioCacheService"
     * preferences, which loadAndMerge reads. apply writes in the background, and a null or empty
     * name is ignored.
     */
    private static void markNotFound(Context context, final String fileName) {
        SharedPreferences sharedPreferences;
        SharedPreferences.Editor editor;

        if (null == fileName || fileName.length() <= 0) {
            return;
        }

        if (null == (sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE))) {
            return;
        }

        if (null == (editor = sharedPreferences.edit())) {
            return;
        }

        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Starts a plain load without the merge flag, so its LOADED result is handled in normal mode.
     * A second call for the file already loading is ignored. A different name replaces
     * loadingFile, and results for the earlier one are then ignored.
     */
    final void startLoader(final String fileName) {

        if (   null == fileName
            || fileName.length() <= 0
            || fileName.equals(loadingFile)    ) {
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("pro.holy.bible.king.james.extra.FILENAME", fileName);

        loadingFile = fileName;

        startService(intent);

        if (fileName.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * Skips a null map, an empty name and the file already being saved. A different name replaces
     * savingFile, so the saver receiver then ignores the earlier file's result.
     */
    private void startSaver(final String fileName, final AudioCacheMap map) {

        if (   null == fileName
            || fileName.length() <= 0
            || null == map
            || fileName.equals(savingFile)     ) {
            return;
        }

        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        registerCache(fileName, map);
        intent.putExtra("pro.holy.bible.king.james.extra.FILENAME", fileName);
        savingFile = fileName;

        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Makes the file current. A file not yet in the registry gets a fresh map, which takes the
     * previous map's entries if copyPrevious is set, and a load is started for it. When that load
     * finishes, the loader handler merges the map in use at that moment. A registered map is
     * reused and, if copyPrevious is set, receives the previous map's entries.
     */
    private void selectCache(final String fileName, final boolean copyPrevious) {
        AudioCacheMap map;

        map = getCache(fileName);
        if (null == map) {
            map = new AudioCacheMap(mapDeleteCallback);
            if (copyPrevious && null != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
            cache.statusListener = cacheStatusCallback;
            registerCache(fileName, cache);
            // Only a map that is not yet registered triggers a load. A registered map is assumed
            // to hold the file's entries already.
            startLoader(fileName);
        }
        else {
            map.deleteCallback = mapDeleteCallback;
            map.statusListener = cacheStatusCallback;
            if (copyPrevious && null != cache && map != cache) {
                map.mergeFrom(cache);
            }
            cache = map;
        }

        // Set last. The LOADED handler accepts a result only once currentFile holds that file's
        // name.
        currentFile = fileName;
    }

    private boolean hasChangedSinceSave() {
        // Strictly greater, so equal timestamps count as unchanged.
        return lastActivityTime > lastSaveTime;
    }

    /**
     * Passed to every map this service uses. It turns the map's delete results into DELETED or
     * error broadcasts, and the error text includes the path.
     */
    private AudioCacheMap.MapDeleteCallback mapDeleteCallback = new AudioCacheMap.MapDeleteCallback() {
        @Override
        public void onFileDeleted(final String key, final String path, final boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map in use. It is created with the instance and set to null in onDestroy, which is why
     * the binder methods below check for null.
     */
    AudioCacheMap cache = new AudioCacheMap(mapDeleteCallback);

    /**
     * Optional listener called after each STATUS_CHANGE broadcast; null means none.
     */
    private CacheBinding.StatusListener statusListener;
    /**
     * Installed on each map the service makes current. Every state change counts as activity, so
     * the next saveIfChanged writes the map. The state travels as its enum name.
     */
    private CacheBinding.StatusListener cacheStatusCallback = new CacheBinding.StatusListener() {
        @Override
        public void onStatusChanged(final String key, final CacheItem.CacheState state) {
            lastActivityTime = System.currentTimeMillis();

            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("pro.holy.bible.king.james.AudioCache.broadcast.STATUS_CHANGE");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("pro.holy.bible.king.james.extra.STATUS", state.name());
            broadcastIntent.putExtra("pro.holy.bible.king.james.extra.FILE", key);
            localBroadcast.sendBroadcast(broadcastIntent);

            if (null != statusListener) {
                statusListener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * This and the accessors below delegate to the current map. After onDestroy they return false,
     * an empty string or CacheItem.empty(), or do nothing.
     */
    public final boolean hasEntry(final String key) {
        if (null != cache) {
            return cache.hasEntry(key);
        }
        return false;
    }

    public final void setItemStatus(final String key, final CacheItem.CacheState state) {
        if (null != cache) {
            cache.setState(key, state);
        }
    }

    public final boolean isCached(final String key) {
        if (null != cache) {
            return cache.isCached(key);
        }
        return false;
    }

    public final void setItemProgress(final String key, final int progress) {
        if (null != cache) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemDownloaded(final String key, final boolean downloaded) {
        if (null != cache) {
            cache.setDownloaded(key, downloaded);
        }
    }

    public final String getFilePath(final String key) {
        if (null != cache) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final CacheItem getItem(final String key) {
        if (null != cache) {
            return cache.getItem(key);
        }

        return CacheItem.empty();
    }

    /**
     * Switching to the current file does nothing, and an empty name is ignored. A different file
     * first saves the current map under its own name and then selects the new file without copying
     * entries.
     */
    public final void switchTo(final String fileName) {

        if (   fileName.length() <= 0) {
            return;
        }

        if (null != cache) {
            if (fileName.equals(currentFile)) {
                return;
            }

            // With no file chosen yet, the entries gathered so far are carried into the selected
            // file instead of being saved under no name.
            if (null == currentFile || currentFile.length() <= 0) {
                selectCache(fileName, true);
                return;
            }

            // Keeping the old map registered lets a later switch back reuse it through selectCache
            // without loading it again.
            registerCache(currentFile, cache);
            saveCache(currentFile);
        }

        // Also reached when cache is null after onDestroy. Without a current map, selectCache has
        // nothing to copy.
        selectCache(fileName, false);

    }

    /**
     * Asks the loader to read another cache file with MERGE_AND_DELETE set. The loader receiver
     * then merges it into the current map and deletes the file. Names flagged by markNotFound and
     * the current file are skipped.
     */
    public final void loadAndMerge(final String filePath) {
        boolean fileNotFound;
        SharedPreferences sharedPreferences;
        Intent intent = null;

        if (   filePath.length() <= 0) {
            return;
        }

        fileNotFound = false;
        if (filePath.length() > 0 ) {
            sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (null != sharedPreferences) {
                fileNotFound = sharedPreferences.getBoolean("notfound_" + filePath, false);
            }
        }

        if (fileNotFound || filePath.equals(currentFile)) {
            return;
        }

        intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("pro.holy.bible.king.james.extra.FILENAME", filePath);
        intent.putExtra("pro.holy.bible.king.james.extra.MERGE_AND_DELETE", true);

        startService(intent);

    }

    /**
     * False for a null key or an empty set.
     */
    final boolean isPending(final String key) {
        return  null != pendingDownloads
              && null != key
              && pendingDownloads.contains(key);
    }

    /**
     * Downloads without overwriting, without autoplay and without a PendingIntent.
     */
    public final boolean downloadFile(final String key) {
        return download(key, false, false, null);
    }

    /** Downloads requested file and stores it in this cache
        @return true if success or file was already cached, false if failure */
    public final boolean download(final String address, final boolean overwrite, final boolean autoplay, PendingIntent pendingIntent) {
        Notification notification;

        // A URI already in progress reports success without raising the counter again.
        if (isPending(address)) {
            return true;
        }

        // Content text starts empty. PROGRESS broadcasts later fill in the file name and the bar.
        notification = getNotificationBuilder().setContentText("").build();
        // The counter is raised and the foreground entered before any checks. The early returns
        // below lower it again through releaseDownload.
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

        if (null != cache && null != address && address.length() > 0) {
            if (!overwrite) {
                // A cached entry counts only if its file still exists. If the file is gone, the
                // code falls through and downloads it again.
                if (cache.isCached(address)) {
                    String path = cache.getFilePath(address);
                    File file = new File(path);
                    if (file.exists()) {
                        cache.setState(address, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(address, path);
                        releaseDownload();
                        return true;
                    }
                }
            }

            // Offline, the counter raised above is released and false is returned without changing
            // the item.
            if (!NetworkUtils.isConnected()) {
                releaseDownload();
                return false;
            }

            // The entry is queued and gets a path before the download service starts. The
            // directory is created first, and an existing directory is left as it is.
            cache.setState(address, CacheItem.CacheState.QUEUED);
            new File(cache.getDirectory()).mkdirs();
            final String path = cache.createFilePath(address);
            cache.setFilePath(address, path);

            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", address);
            intent.putExtra("pro.holy.bible.king.james.extra.TO_PATH", cache.getFilePath(address));
            intent.putExtra("pro.holy.bible.king.james.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY", autoplay);
            // Downloader broadcasts are matched against currentFile through this extra. If the
            // user switches files before the download ends, the result is routed to the updater
            // for this file.
            intent.putExtra("pro.holy.bible.king.james.extra.AUDIO_CACHE_FILENAME", currentFile);
            intent.putExtra("pro.holy.bible.king.james.extra.TIMESTAMP", System.currentTimeMillis());
            if (null != pendingIntent) {
                intent.putExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            intent.putExtra("pro.holy.bible.king.james.extra.OVERWRITE", false);
            // Responses typed as text/html are listed as unacceptable to the downloader.
            final ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            intent.putStringArrayListExtra("pro.holy.bible.king.james.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

            startService(intent);

            // Recorded after the service is started. Its broadcasts are delivered through the
            // local broadcast manager, which is not expected to call the receiver inside this
            // method.
            addPending(address);

            return true;
        }

        // Reached when there is no current map or the address is null or empty.
        releaseDownload();
        return false;
    }

    /**
     * Returns false when no map exists, the key is empty, the device is offline or the entry is
     * not cached. Otherwise it returns true as soon as deletion is under way, and the outcome
     * arrives later as a DELETED or ERROR broadcast. An entry with an empty path returns true
     * unchanged.
     */
    public final boolean deleteFile(final String key) {

        if (   null == cache
            || null == key
            || key.length() <= 0
            || !NetworkUtils.isConnected()
            || !cache.isCached(key)       ) {
            return false;
        }

        final String path = cache.getFilePath(key);
        if (null != path && path.length() > 0) {
            final File file = new File(path);
            if (file.exists()) {
                new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                    @Override
                    public void onDeleteFinished(boolean success) {
                        if (success) {
                            // On success the entry stays in the map, marked not downloaded and
                            // READY, so it can be downloaded again.
                            cache.setDownloaded(key, false);
                            cache.setState(key, CacheItem.CacheState.READY);
                            broadcastDeleted(key, path);
                        }
                        else {
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                }).execute(path);
            }
            else {
                // The file is already gone, so the entry is reset at once and no DELETED broadcast
                // is sent.
                cache.setDownloaded(key, false);
                cache.setState(key, CacheItem.CacheState.READY);
            }
        }

        return true;
    }


    /**
     * Only queued or running downloads are cancelled, through the downloader's CANCEL action. Its
     * CANCELLED broadcast then releases the counter.
     */
    public final void cancelDownload(final String key) {

        if (   null == cache
            || null == key
            || key.length() <= 0) {
            return;
        }

        CacheItem.CacheState state = cache.getState(key);
        if (    CacheItem.CacheState.QUEUED == state
            ||  CacheItem.CacheState.DOWNLOADING == state) {

            final Intent intent = new Intent("pro.holy.bible.king.james.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", key);
            intent.putExtra("pro.holy.bible.king.james.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("pro.holy.bible.king.james.extra.AUDIO_CACHE_FILENAME", currentFile);
            startService(intent);
        }
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing, low-key and alerts only once.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }

        return notificationBuilder;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder is made for each bind and wraps this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the set on first use; adding a URI already present has no effect.
     */
    private void addPending(final String key) {
        if (null == pendingDownloads) {
            pendingDownloads = new ArraySet<>();
        }

        pendingDownloads.add(key);
    }

    /**
     * Used by the early returns in download. It follows the same release steps as the receivers,
     * and the clamp keeps extra releases from making the counter negative.
     */
    private void releaseDownload() {
        activeDownloads--;
        if (0 >= activeDownloads) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The channel must exist before startForeground posts a notification on it on Android O
        // and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String channelId = "audio_cache";
            final String channelTitle = getString(R.string.audio_manager_notification_channel);
            final int importance = NotificationManager.IMPORTANCE_LOW;
            final NotificationChannel notificationChannel = new NotificationChannel(channelId, channelTitle, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY map with a fresh one owned by this instance.
        if (null == cache || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(mapDeleteCallback);
        }
        cache.statusListener = cacheStatusCallback;

        // Each receiver is registered once per instance and unregistered in onDestroy. The loader
        // and saver names are reset when their receivers are registered.
        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("pro.holy.bible.king.james.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("pro.holy.bible.king.james.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("pro.holy.bible.king.james.FileDownloader.broadcast.PROGRESS");
            filter.addAction("pro.holy.bible.king.james.FileDownloader.broadcast.CANCELLED");
            filter.addAction("pro.holy.bible.king.james.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("pro.holy.bible.king.james.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("pro.holy.bible.king.james.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("pro.holy.bible.king.james.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                savingFile = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("pro.holy.bible.king.james.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("pro.holy.bible.king.james.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("pro.holy.bible.king.james.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("pro.holy.bible.king.james.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFile = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("pro.holy.bible.king.james.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("pro.holy.bible.king.james.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("pro.holy.bible.king.james.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if ("pro.holy.bible.king.james.AudioCache.action.START".equals(action)) {

        }
        else if ("pro.holy.bible.king.james.AudioCache.action.SAVE_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("pro.holy.bible.king.james.extra.FILENAME");
            // An empty file name falls back to currentFile. If both are empty, startSaver ignores
            // the request.
            if ((null == fileName || fileName.length() == 0) && null != currentFile && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save happens only when activity is newer than the last
            // save.
            if (!intent.getBooleanExtra("pro.holy.bible.king.james.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave()) {
                saveCache(fileName);
            }
        }
        else if ("pro.holy.bible.king.james.AudioCache.action.LOAD_CACHE".equals(action)) {
            String fileName = intent.getStringExtra("pro.holy.bible.king.james.extra.FILENAME");
            if ((null == fileName || fileName.length() == 0) && null != currentFile && currentFile.length() > 0) {
                fileName = currentFile;
            }
            // Empty names, and the file already loading, are ignored by startLoader.
            startLoader(fileName);
        }
        else if ("pro.holy.bible.king.james.AudioCache.action.SET_ITEM".equals(action)) {

        }
        else if ("pro.holy.bible.king.james.AudioCache.action.DOWNLOAD".equals(action)) {
            final String key = intent.getStringExtra("pro.holy.bible.king.james.extra.FROM_URI");
            final boolean autoplay = intent.getBooleanExtra("pro.holy.bible.king.james.extra.AUTOPLAY", false);
            final boolean overwrite = intent.getBooleanExtra("pro.holy.bible.king.james.extra.OVERWRITE", false);
            PendingIntent pendingIntent = null;
            pendingIntent = intent.getParcelableExtra("pro.holy.bible.king.james.extra.AUTOPLAY_INTENT");
            download(key, overwrite, autoplay, pendingIntent);
        }
        else if ("pro.holy.bible.king.james.AudioCache.action.DELETE".equals(action)) {
            final String addr = intent.getStringExtra("pro.holy.bible.king.james.extra.FROM_URI");
            deleteFile(addr);
        }

        // The system does not restart the service with a null intent after it is killed, so the
        // intent above is non-null.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are removed before the final save, so that save's SAVED result is not handled
        // by this instance.
        if (null != downloaderReceiver) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (null != saverReceiver) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (null != loaderReceiver) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (null != updaterReceiver) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is cleared, because startSaver skips a null map.
        saveIfChanged();

        if (null != cache) {
            // Detaches the callbacks, because the map can outlive this instance in the static
            // registry.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    final void broadcastDeleted(final String fileName, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction("pro.holy.bible.king.james.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", fileName);
        intent.putExtra("pro.holy.bible.king.james.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String fileName, final String filePath) {
        final Intent intent = new Intent();
        intent.setAction("pro.holy.bible.king.james.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", fileName);
        intent.putExtra("pro.holy.bible.king.james.extra.TO_PATH", filePath);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra. broadcastErrorMessage below sends the same action with a
     * message and a key.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("pro.holy.bible.king.james.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pro.holy.bible.king.james.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String fileName, final String errorMessage) {
        final Intent intent = new Intent();
        intent.setAction("pro.holy.bible.king.james.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pro.holy.bible.king.james.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("pro.holy.bible.king.james.extra.FILE", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("pro.holy.bible.king.james.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pro.holy.bible.king.james.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("pro.holy.bible.king.james.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pro.holy.bible.king.james.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction("pro.holy.bible.king.james.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pro.holy.bible.king.james.extra.FILENAME", fileName);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Tells listeners the file already exists at the given path, so no download is started.
     */
    private void broadcastAlreadyInCache(final String key, final String path) {
        final Intent intent = new Intent();
        intent.setAction("pro.holy.bible.king.james.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pro.holy.bible.king.james.extra.FROM_URI", key);
        intent.putExtra("pro.holy.bible.king.james.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }
}
