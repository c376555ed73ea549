/*
 * Receives track metadata for an item, removes dialog 3, fills the activity's track info fields
 * and opens dialog 2, then logs an analytics event.
 */
package pro.holy.bible.king.james;

final class Audio177979TrackInfoListener
implements TrackInfoListener
{
	final Audio177979 activity;
	final AudioItem item;

	Audio177979TrackInfoListener(Audio177979 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata)
	{
		activity.removeDialog(3);
		activity.clearTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		// Null metadata leaves artist, album and year as empty strings instead of null, so the
		// views get text either way.
		if (metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The fields are pushed into the views first, and the dialog is then refreshed and shown.
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfoDialog();
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
