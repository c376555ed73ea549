package pro.holy.bible.king.james;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and tells its callback, on the main thread, whether every
 * one of them is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleteFinished(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // With no paths the result is true.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing file counts as deleted; only a file that exists and cannot be deleted
            // makes the result false.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null; the files are deleted all the same.
        if (callback != null) {
            callback.onDeleteFinished(success);
        }
    }
}
