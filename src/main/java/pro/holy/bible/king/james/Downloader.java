package pro.holy.bible.king.james;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Downloads a URL into a file over HTTP(S), following redirects. The file is written under a
 * temporary name next to the destination and renamed once complete, so a failed or cancelled
 * download never leaves a partial file under the destination's name.
 */
public final class Downloader {

    /** Told of a download's size and progress; it can stop the download. */
    public interface ProgressListener {
        /** Bytes between two onProgress calls. */
        int getProgressStep();

        /** Bytes received so far; returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** The size the server announced, or -1 when it announced none. */
        void setTotalBytes(long totalBytes);
    }

    private static final int TIMEOUT_MILLIS = 30000;

    private Downloader() {
    }

    /**
     * Downloads fromUri into destination. Throws IOException when the server can't be reached,
     * answers other than 200, sends a content type in unacceptableMimeTypes (an error page
     * instead of the file), or the file can't be written.
     */
    public static void download(String fromUri, File destination, String acceptHeader,
            Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setInstanceFollowRedirects(true);
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            // A redirect between http and https is not followed by HttpURLConnection and shows up
            // here as a 3xx. Any 2xx other than 200, such as 206, is rejected too.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are cut off, so "text/html; charset=utf-8" matches "text/html".
                String mimeType = contentType.split(";")[0].trim();
                for (String unacceptable : unacceptableMimeTypes) {
                    if (mimeType.equalsIgnoreCase(unacceptable)) {
                        throw new IOException("Unexpected content type " + mimeType + " for " + fromUri);
                    }
                }
            }
            // -1 when the server sends no length or the length does not fit in an int.
            long totalBytes = connection.getContentLength();
            if (listener != null) {
                listener.setTotalBytes(totalBytes);
            }

            File parent = destination.getAbsoluteFile().getParentFile();
            // isDirectory is tested first because mkdirs also returns false when the folder
            // already exists.
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("Unable to create the folder " + parent);
            }
            // The partial file sits in the destination's folder, so renaming it never has to cross
            // file systems.
            File partial = new File(destination.getPath() + ".part");
            boolean complete = false;
            InputStream in = connection.getInputStream();
            try {
                OutputStream out = new FileOutputStream(partial);
                try {
                    byte[] buffer = new byte[16384];
                    long received = 0;
                    // Without a listener, received never reaches Long.MAX_VALUE, so the loop never
                    // calls the null listener.
                    long nextReport = listener != null ? listener.getProgressStep() : Long.MAX_VALUE;
                    boolean stopped = false;
                    // The stop flag is tested after the write, so the chunk that asked to stop is
                    // still written before the partial file is removed.
                    for (int n = in.read(buffer); n != -1 && !stopped; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        received += n;
                        if (received >= nextReport) {
                            stopped = listener.onProgress(received);
                            // The next report is counted from the bytes received. With a step of
                            // 100000 and 16384-byte reads, the reports come at 114688, then
                            // 229376.
                            nextReport = received + listener.getProgressStep();
                        }
                    }
                    complete = !stopped;
                    if (complete && listener != null) {
                        // This last call reports the full count even when it is not a multiple of
                        // the step. Its return value is ignored because all the data is already
                        // written.
                        listener.onProgress(received);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
                // A stop, or an exception from read or write, leaves complete false, so the
                // partial file is removed.
                if (!complete) {
                    partial.delete();
                }
            }
            // A stopped download returns without an exception and leaves the destination
            // untouched.
            if (complete && !partial.renameTo(destination)) {
                // renameTo does not replace an existing file everywhere
                destination.delete();
                if (!partial.renameTo(destination)) {
                    partial.delete();
                    throw new IOException("Unable to write " + destination);
                }
            }
        } finally {
            // Runs on every path, including the status and content-type throws.
            connection.disconnect();
        }
    }
}
