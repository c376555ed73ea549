/*
 * Downloads one queued request at a time on a background worker thread and reports each stage as a
 * local broadcast. onHandleIntent reads the source URI and target path from the intent extras, and
 * downloadFile resolves the target file, holds a Wi-Fi lock and hands the transfer to Downloader
 * with a ProgressReporter. The outcome becomes a downloaded, error or cancelled broadcast, each
 * carrying the triggering intent's extras so receivers can match it to their request. Cancel
 * intents are handled in onStartCommand on the main thread, which is why the current job's URI,
 * timestamp and cancel flag are kept in volatile fields shared between the two threads.
 */
package pro.holy.bible.king.james;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Service downloads file in background.
 */
public class FileDownloader extends IntentService {

    /**
     * Prefixes from which every action, broadcast and extra key below is built; senders and
     * receivers must use the resulting full strings.
     */
    public static final String ACTION_BASE = "pro.holy.bible.king.james.FileDownloader.action.";
    public static final String BROADCAST_BASE = "pro.holy.bible.king.james.FileDownloader.broadcast.";
    public static final String EXTRA_BASE = "pro.holy.bible.king.james.extra.";

    // downloading broadcast
    public static final String BROADCAST_DOWNLOADING = BROADCAST_BASE + "DOWNLOADING";
    public static final String BROADCAST_PROGRESS = BROADCAST_BASE + "PROGRESS";
    public static final String BROADCAST_DOWNLOADED = BROADCAST_BASE + "DOWNLOADED";

    // downloading failed broadcast
    public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    public static final String EXTRA_ERROR_MESSAGE = EXTRA_BASE + "ERROR_MESSAGE";

    // download cancelled broadcast
    public static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";
    public static final String BROADCAST_CANCELLED = BROADCAST_BASE + "CANCELLED";

    // shared extras
    public static final String EXTRA_FROM_URI = EXTRA_BASE + "FROM_URI";
    public static final String EXTRA_TO_PATH = EXTRA_BASE + "TO_PATH";

    // extras for downloading action
    public static final String EXTRA_ACCEPT_HEADER = EXTRA_BASE + "ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_BASE + "UNACCEPTABLE_MIME_TYPES";

    // extra for specifying whether download should overwrite/re-download file, or return earlier file
    public static final String EXTRA_OVERWRITE = EXTRA_BASE + "OVERWRITE";

    // extras for download progress broadcast
    public static final String EXTRA_PROGRESS_BYTES = EXTRA_BASE + "PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = EXTRA_BASE + "TOTAL_BYTES";

    // extras for identification of which downloaded file should be cancelled
    public static final String EXTRA_TIMESTAMP = EXTRA_BASE + "TIMESTAMP";

    /**
     * URI of the job being handled, written by the worker thread and compared by onStartCommand to
     * decide whether a cancel request targets it.
     */
    private volatile String fromUri;
    /**
     * Timestamp of the current job; 0 when the request carried none, which disables the age check
     * on cancel requests.
     */
    private volatile long timestamp;
    /**
     * Set by a matching cancel or by onDestroy, and read after downloadFile returns so that a
     * cancelled broadcast is sent instead of a downloaded one.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcaster;
    /**
     * Reporter of the running download, kept so the cancel paths can flag it and make its
     * onProgress return true.
     */
    ProgressReporter progressReporter;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the resolved file on success or when an existing file is kept, and null when an
     * argument is missing or an IOException occurred (after an error broadcast); throws if no file
     * name can be guessed for a directory target.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File destination = new File(toPath);
        // A directory target takes its file name from the URI, e.g. a URI ending in /kjv.zip into
        // /sdcard/Download gives /sdcard/Download/kjv.zip.
        if (destination.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri, null, null);
            if (fileName == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            destination = new File(destination, fileName);
        }

        // An existing file is returned without a download or a downloading broadcast, so
        // onHandleIntent reports it as downloaded at once.
        if (!overwrite && destination.exists()) {
            return destination;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Not reference-counted, so the single release in the finally block frees the
                // lock.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // A failed acquire is only logged; the download goes on without the lock.
                    e.printStackTrace();
                }
            }
            try {
                String toPathActual = destination.getAbsolutePath();
                // notify GUI
                Intent intent = new Intent();
                intent.setAction(BROADCAST_DOWNLOADING);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Caller extras are copied first so the resolved URI and absolute path written
                // after them override the caller's values.
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, toPathActual);
                broadcaster.sendBroadcast(intent);

                // now actually download
                progressReporter = new ProgressReporter(fromUri, new Intent(originalIntent));
                // Blocks this worker thread until the transfer ends, calling the reporter as bytes
                // arrive.
                Downloader.download(fromUri, destination, acceptHeader, unacceptableMimeTypes, progressReporter);
                return destination;
            } catch (IOException e) {
                // notify GUI about the failure
                e.printStackTrace();
                broadcastError(fromUri, e.getMessage(), originalIntent);
            }
        } finally {
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }

        // Reached only after an IOException has been broadcast as an error.
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags an in-flight download so its reporter answers true and onHandleIntent reports a
        // cancel.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0l);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Defaults to true, so an existing file is downloaded again unless the caller asks
        // otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // The error broadcast may carry a null URI when the source extra was missing.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // A cancel wins over a returned file; a null file without a cancel means an error was
        // already broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (file != null) {
            String fromUriActual = fromUri;
            String toPathActual = file.getAbsolutePath();
            // notify GUI about finished download
            Intent outIntent = new Intent();
            outIntent.setAction(BROADCAST_DOWNLOADED);
            outIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                outIntent.putExtras(intent.getExtras());
            outIntent.putExtra(EXTRA_FROM_URI, fromUriActual);
            outIntent.putExtra(EXTRA_TO_PATH, toPathActual);
            broadcaster.sendBroadcast(outIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0l);
                boolean ready = true;
                // A cancel is ignored only when both stamps are set and it is older than the
                // current job, e.g. a cancel stamped 100 against a job stamped 200.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
                    ready = false;
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Because && binds tighter than ||, a cancel without a URI stops whatever is
                // running regardless of age; otherwise it must name the current, non-empty URI and
                // pass the age check.
                if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && ready) {
                    cancelled = true;
                    if (progressReporter != null)
                        progressReporter.cancelled = true;
                    // The broadcast names the running job's URI, not the cancel intent's; stopSelf
                    // then leads to onDestroy, which sets the same flags again.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        // The superclass queues the intent for onHandleIntent, including cancel intents.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Listener handed to Downloader that turns progress callbacks into broadcasts and tells the
     * transfer whether it has been cancelled.
     */
    private final class ProgressReporter implements Downloader.ProgressListener {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        boolean cancelled;

        ProgressReporter(String urlName, Intent originalIntent) {
            fromUri = urlName;
            this.originalIntent = originalIntent;
        }

        // bytes between progress reports: 5% of the total size, but no less than 2 MB
        @Override
        public final int getProgressStep() {
            // For 104857600 total bytes, 5% is 5242880, so that is the step; for 10485760 bytes,
            // 5% is 524288 and the 2097152 floor applies, as it does while the total is still 0.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // After a cancel no more progress is broadcast, and the return value true signals the
            // cancel to Downloader.
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcaster.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long n) {
            // Until Downloader calls this, progress broadcasts report a total of 0.
            totalBytes = n;
        }
    }

}
