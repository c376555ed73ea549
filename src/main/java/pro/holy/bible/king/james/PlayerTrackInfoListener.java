/*
 * Shows fetched track info. It closes dialog 3 and clears pending info, takes the title and
 * description from the item, and takes artist, album and year from the result, or empty strings
 * when the result is null. It then refreshes the text, opens dialog 2 and logs the event.
 */
package pro.holy.bible.king.james;

final class PlayerTrackInfoListener implements TrackInfoListener {
	final Audio177975 player;
	final AudioItem item;
	
	PlayerTrackInfoListener(Audio177975 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		
		player.removeDialog(3);
		
		player.clearPendingTrackInfo();
		
		player.trackInfoTitle = item.title;
		if (result != null) {
			player.trackInfoArtist = result.artist;
			player.trackInfoAlbum = result.album;
			player.trackInfoYear = result.year;
		}
		else {
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.refreshTrackInfoText();
		player.showingTrackInfo = true;
		// Visibility is updated after showingTrackInfo is set.
		player.updateTrackInfoVisibility();
		
		player.showDialog(2);
		
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
	
} //PlayerTrackInfoListener
