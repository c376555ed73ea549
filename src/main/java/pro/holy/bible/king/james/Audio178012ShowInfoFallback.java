/*
 * Runnable that shows the track info from the AudioItem alone. It clears the activity's loader and
 * pending item, sets title and description from the item, blanks artist, album, year and
 * shoutcast, resets the scroll, swaps dialog 3 for dialog 2 and logs the AssetFileDescriptor error
 * label.
 */
package pro.holy.bible.king.james;

final class Audio178012ShowInfoFallback
	implements Runnable
{
	
	Audio178012ShowInfoFallback(Audio178012 audio, AudioItem audioitem)
	{
		activity = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoLoader = null;
		activity.pendingTrackItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Audio178012 activity;
	final AudioItem item;
}
