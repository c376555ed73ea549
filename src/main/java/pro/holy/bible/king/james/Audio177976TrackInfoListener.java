/*
 * Receives the result of a metadata lookup for one item and shows it in the owner's dialog 2. The
 * title and description always come from the item. Artist, album and year come from the metadata,
 * or become empty strings when it is null. The shoutcast text is always cleared.
 */
package pro.holy.bible.king.james;

final class Audio177976TrackInfoListener
        implements TrackInfoListener
{
    final Audio177976 owner;
    final AudioItem item;

    Audio177976TrackInfoListener(Audio177976 activity, AudioItem audioItem)
    {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        owner.removeDialog(3);
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing only the item's own title and description.
        if (metadata != null)
        {
            owner.trackInfoArtist = metadata.artist;
            owner.trackInfoAlbum = metadata.album;
            owner.trackInfoYear = metadata.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.populateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateTrackInfoDisplay();
        owner.showDialog(2);
        Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
    }
}
