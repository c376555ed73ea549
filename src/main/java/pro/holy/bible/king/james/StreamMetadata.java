package pro.holy.bible.king.james;

/**
 * What a Shoutcast server tells about a live stream on its status page (7.html): whether the
 * stream is up, its listeners, its bitrate and the song playing, as a {@link StreamInfoTask}
 * reads it.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** 1 while the stream is up, 0 while it is down. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    private String songTitle = "";

    /**
     * The one instance that stands for "no metadata" (the stream's status page could not be read);
     * the screens compare with it by identity.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** The song playing; empty if the server names none. */
    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page: after its HTML tags are taken out it is "current listeners, status,
     * peak listeners, max listeners, unique listeners, bitrate, song title" (the song title may
     * hold commas itself). Returns null when the page is not in that form.
     */
    public static StreamMetadata parse(String page) {
        if (page == null) {
            return null;
        }
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 6) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        metadata.songTitle = fields.length > 6 ? fields[6].trim() : "";
        return metadata;
    }
}
