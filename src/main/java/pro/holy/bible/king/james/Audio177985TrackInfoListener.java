/*
 * Turns track metadata into the owner's track-info fields: title and description always come from
 * the audio item, while artist, album and year come from the metadata, or are empty strings when
 * it is null. It then clears the pending task and item, replaces dialog 3 with dialog 2, and logs
 * an analytics event.
 */
package pro.holy.bible.king.james;

final class Audio177985TrackInfoListener implements
        TrackInfoListener {
private final Audio177985 owner;
private final AudioItem item;
Audio177985TrackInfoListener(Audio177985 owner,
        AudioItem item) {
    this.owner = owner;
    this.item = item;
}
@Override
public final void onTrackInfo(final TrackMetadata metadata) {
    owner.removeDialog(3);
    owner.trackInfoTask = null; owner.pendingItem = null;
    owner.trackInfoTitle = item.title;
    if (metadata != null) {
        owner.trackInfoArtist = metadata.artist;
        owner.trackInfoAlbum = metadata.album;
        owner.trackInfoYear = metadata.year;
    } else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.trackInfoScrollY = 0;
    owner.showingTrackInfo = true;
    owner.trackInfoScrollY = 0;
    owner.showDialog(2);
    Analytics.logEvent("Audio",
            "Show Track Info",
            "MediaMetadata");
}
}
