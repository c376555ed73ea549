package pro.holy.bible.king.james;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The track info task of a live stream: instead of a file's tags it reads the stream's
 * Shoutcast status page (7.html at the root of the stream's server) into a
 * {@link StreamMetadata}, off the main thread, and hands it to its {@link ResultListener}.
 * Execute it with the stream's address. A task that is cancelled doesn't answer.
 */
public class StreamInfoTask extends TrackInfoTask {
    /** The server could not be reached or the page not read. */
    public static final int ERROR_CONNECTION = -1;
    /** The server answered with an HTTP error. */
    public static final int ERROR_HTTP = -2;
    /** The page is not a Shoutcast status page. */
    public static final int ERROR_PARSE = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    /** A status page is one short line; more than this is not one. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    /** Answers on the main thread. */
    public interface ResultListener {
        /**
         * How reading the stream's status page goes: the number of bytes read, or one of the
         * ERROR_ codes. The screens keep the address of a stream whose page failed, so as not to
         * ask it again.
         */
        default void onProgress(String url, int code) {
        }

        /** The stream's metadata, or {@link StreamMetadata#empty()} when the page failed. */
        void onResult(StreamMetadata metadata);
    }

    private final ResultListener listener;
    private volatile String url;

    public StreamInfoTask(ResultListener listener) {
        super(null);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... urls) {
        if (urls == null || urls.length == 0 || urls[0] == null) {
            return StreamMetadata.empty();
        }
        url = urls[0].toString();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            // Shoutcast servers send the stream itself, not the page, to other user agents
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                publishProgress(ERROR_HTTP);
                return StreamMetadata.empty();
            }
            String page = read(connection.getInputStream());
            publishProgress(page.length());
            StreamMetadata metadata = StreamMetadata.parse(page);
            if (metadata == null) {
                publishProgress(ERROR_PARSE);
                return StreamMetadata.empty();
            }
            return metadata;
        } catch (IOException | RuntimeException e) {
            // RuntimeException: an address that is not a web address
            publishProgress(ERROR_CONNECTION);
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n = in.read(buffer); n != -1 && bytes.size() < MAX_PAGE_BYTES; n = in.read(buffer)) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... codes) {
        if (listener != null) {
            listener.onProgress(url, codes[0]);
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            listener.onResult((StreamMetadata) result);
        }
    }
}
