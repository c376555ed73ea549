package pro.holy.bible.king.james;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: an asset file (a name inside the playlist's asset folder), a remote
 * file, a live stream, or a podcast feed that the playlist expander turns into its episodes.
 */
public class AudioItem implements Parcelable {
    /**
     * A track's kind, as the screens' {@code <screen>_track_types} arrays name it: "audio" (a
     * file), "stream" (a live stream) or "podcast" (an RSS feed).
     */
    public enum TrackType {
        AUDIO, STREAM, PODCAST;

        public boolean isLive() {
            return this == STREAM;
        }

        public boolean isExpandable() {
            return this == PODCAST;
        }

        /** Unknown or empty names are plain audio files. */
        public static TrackType fromName(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    // Compared ignoring case and surrounding spaces, so " Podcast" gives PODCAST.
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return AUDIO;
        }
    }

    public String uri;
    public String title;
    public String description;
    public TrackType type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that matches no track. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.AUDIO);
    }

    /** Same track: both null, or the same uri and type. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            // Two nulls are the same track; one null is not.
            return a == b;
        }
        return a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && type == other.type;
    }

    /** A track with no scheme is a file in the app's assets. */
    public boolean isAsset() {
        // Any colon counts as a scheme, so "a:b.mp3" is not an asset while "psalms/1.mp3" is.
        return uri != null && !uri.contains(":");
    }

    /** A remote track: one that the audio cache can download (unless it is a live stream). */
    public boolean isCacheable() {
        // True for any http or https uri, live streams included. Callers must check the type to
        // leave streams out.
        return isShareable();
    }

    /** A web address that can be shared along with the title. */
    public boolean isShareable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return isSameAs(other) && TextUtils.equals(title, other.title)
                && TextUtils.equals(description, other.description)
                && TextUtils.equals(artist, other.artist) && TextUtils.equals(album, other.album)
                && TextUtils.equals(year, other.year);
    }

    @Override
    public int hashCode() {
        // Uses only the uri, which equals requires to match, so equal items always hash alike.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the reads in CREATOR field by field. type must not be null,
        // since its name is written.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // valueOf throws for a name TrackType lacks, so the parcel must come from this class's
            // writeToParcel.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
