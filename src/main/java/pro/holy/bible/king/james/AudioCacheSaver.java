package pro.holy.bible.king.james;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map registered with AudioCacheService under a file name into the app's
 * file of that name, then answers SAVED or ERROR with the FILENAME extra. It is started as a
 * foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "pro.holy.bible.king.james.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "pro.holy.bible.king.james.AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "pro.holy.bible.king.james.extra.FILENAME";

    /** The notification channel of the audio cache's services (AudioCacheService makes it too). */
    static final String CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Put up in onCreate, before the first request is handled, so the service is in the
        // foreground from the start of its work.
        startForeground(R.id.audio_cache_notification, notification(this, R.string.status_saving_audio_cache));
    }

    @Override
    public void onDestroy() {
        // Also removes the notification once the queued requests are done and the service ends.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Nothing registered under the name means ERROR, and the file is not touched.
        String result = BROADCAST_ERROR;
        if (map != null) {
            try {
                write(this, fileName, map);
                result = BROADCAST_SAVED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /**
     * Writes the map as JSON into the app's file of that name, through a temporary file, so a
     * failed write leaves the last saved map in place.
     */
    static void write(Context context, String fileName, AudioCacheMap map) throws IOException, JSONException {
        // The JSON is built before any file is opened, so a JSONException leaves every file as it
        // was.
        byte[] bytes = map.toJson().toString().getBytes("UTF-8");
        File file = context.getFileStreamPath(fileName);
        File temporary = context.getFileStreamPath(fileName + ".tmp");
        // Written to "<name>.tmp" first, so the saved file is replaced only by a complete one.
        OutputStream out = new FileOutputStream(temporary);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
        // If the rename fails, the old file is deleted and the rename is tried again. If that also
        // fails, the temporary file is removed and the save ends in an IOException.
        if (!temporary.renameTo(file)) {
            file.delete();
            if (!temporary.renameTo(file)) {
                temporary.delete();
                throw new IOException("Unable to write " + file);
            }
        }
    }

    /** The ongoing notification of the audio cache's services, with that text. */
    static Notification notification(Context context, int textId) {
        // Notification channels exist only from Android O. Below O, NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            // Created only once; an existing channel is left as it is. IMPORTANCE_LOW shows the
            // notification without sound.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        // Ongoing, so the user can't swipe it away while the service works.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(textId))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }
}
