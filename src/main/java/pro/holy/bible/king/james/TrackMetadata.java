package pro.holy.bible.king.james;

/**
 * The tags of a track's file (title, artist, album, year), as a {@link TrackInfoTask} reads them.
 * A tag the file doesn't have is null.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String year;
}
