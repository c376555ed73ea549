/*
 * Runnable that shows the track info dialog for an item using only its title and description, with
 * artist, album, year and shoutcast left empty, then logs an analytics event for the error path.
 */
package pro.holy.bible.king.james;

final class Audio177979ShowInfoFallback
implements Runnable
{
	final Audio177979 activity;
	final AudioItem item;

	Audio177979ShowInfoFallback(Audio177979 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.clearTrackInfoDialog();
		activity.refreshTrackInfoDialog();
		// The fields are set after the dialog is cleared and refreshed, and are then pushed into
		// the views before dialog 2 opens.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
