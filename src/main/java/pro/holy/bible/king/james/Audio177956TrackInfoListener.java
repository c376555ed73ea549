/*
 * Listener that receives a track metadata lookup and opens the track info dialog on the activity.
 * It closes dialog 3 and clears the pending task and item. It copies artist, album and year from
 * the result, or blanks them when the result is null, then shows dialog 2 at the top.
 */
package pro.holy.bible.king.james;

final class Audio177956TrackInfoListener implements TrackInfoListener
{

	final AudioItem item;
	final Audio177956 activity;


	Audio177956TrackInfoListener(Audio177956 audio177956, AudioItem audioitem)
	{
		activity = audio177956;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata track)
	{
		activity.removeDialog(3);
		activity.trackInfoTask = null; activity.trackInfoItem = null;
		activity.trackInfoTitle = item.title;
		if(track != null)
		{
			activity.trackInfoArtist = track.artist;
			activity.trackInfoAlbum = track.album;
			activity.trackInfoYear = track.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
