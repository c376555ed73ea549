/*
 * Runnable that opens the track info dialog with only the item's title and description. It closes
 * dialog 3, clears the pending task and item, blanks artist, album, year and stream text, resets
 * the scroll, shows dialog 2 and logs the asset-descriptor error label.
 */
package pro.holy.bible.king.james;

final class Audio177956ShowInfoFallback implements Runnable
{

	final AudioItem item;
	final Audio177956 activity;


	Audio177956ShowInfoFallback(Audio177956 audio177956, AudioItem audioitem)
	{
		activity = audio177956;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null; activity.trackInfoItem = null;
		activity.trackInfoScrollY = 0;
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
}
