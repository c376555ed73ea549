package pro.holy.bible.king.james;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track's file with MediaMetadataRetriever, off the main thread, and hands
 * them to its {@link TrackInfoListener}. The file is an asset (execute it with the asset's
 * AssetFileDescriptor, which the task closes), a local file (a File or a path) or a remote file
 * (an http or https address). A task that is cancelled doesn't answer.
 */
public class TrackInfoTask extends AsyncTask<Object, Integer, Object> {
    private final TrackInfoListener listener;

    public TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /** The tags of the first source, or null when it can't be read. */
    @Override
    protected Object doInBackground(Object... sources) {
        if (sources == null || sources.length == 0 || sources[0] == null) {
            return null;
        }
        Object source = sources[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (source instanceof AssetFileDescriptor) {
                AssetFileDescriptor descriptor = (AssetFileDescriptor) source;
                retriever.setDataSource(descriptor.getFileDescriptor(),
                        descriptor.getStartOffset(), descriptor.getLength());
            } else if (source instanceof File) {
                retriever.setDataSource(((File) source).getPath());
            } else {
                String address = source.toString();
                if (address.startsWith("http://") || address.startsWith("https://")) {
                    retriever.setDataSource(address, new HashMap<String, String>());
                } else {
                    retriever.setDataSource(address);
                }
            }
            TrackMetadata metadata = new TrackMetadata();
            metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            metadata.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return metadata;
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a file it
            // can't open or read
            e.printStackTrace();
            return null;
        } finally {
            release(retriever);
            if (source instanceof AssetFileDescriptor) {
                try {
                    ((AssetFileDescriptor) source).close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            listener.onTrackInfo((TrackMetadata) result);
        }
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // release() declares an IOException from API 29 on; nothing is left to free then
        }
    }
}
