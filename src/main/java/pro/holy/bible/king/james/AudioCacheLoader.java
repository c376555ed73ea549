/*
 * Each request names a cache file. It is checked, read and parsed with read, and registered with
 * AudioCacheService. One broadcast then echoes the request's extras so the receiver can act on the
 * outcome.
 */
package pro.holy.bible.king.james;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads an audio cache map from its file in the app's files and registers it with
 * AudioCacheService under the file's name, then answers LOADED, FILE_NOT_FOUND or ERROR (with
 * the FILENAME and MERGE_AND_DELETE extras of the request).
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "pro.holy.bible.king.james.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "pro.holy.bible.king.james.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "pro.holy.bible.king.james.AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = "pro.holy.bible.king.james.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "pro.holy.bible.king.james.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent sends no broadcast at all.
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A missing or empty name is answered with ERROR, not FILE_NOT_FOUND, and the broadcast
        // carries that same null or empty name.
        if (fileName == null || fileName.length() == 0) {
            result = BROADCAST_ERROR;
        } else if (!getFileStreamPath(fileName).exists()) {
            result = BROADCAST_FILE_NOT_FOUND;
        } else {
            try {
                // Registration happens only after the whole file parsed, so a read or JSON failure
                // registers nothing.
                AudioCacheService.registerCache(fileName, read(this, fileName));
                result = BROADCAST_LOADED;
            } catch (IOException | JSONException e) {
                e.printStackTrace();
                result = BROADCAST_ERROR;
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Copied back unchanged, and false when the request lacked it.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The map saved in the app's file of that name. */
    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads in 8192-byte chunks until -1; a 20000-byte file is copied as 8192, 8192, then
            // 3616 bytes.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            // The map gets a null delete callback, so deletions it makes during a merge report to
            // no one until one is set.
            return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")), null);
        } finally {
            // In finally, so a read or parse failure still closes the stream.
            in.close();
        }
    }
}
