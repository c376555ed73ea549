/*
 * Receives the fetched TrackMetadata and writes it into the shared track-info fields of
 * Audio177955, then removes dialog 3, shows dialog 2 and logs a MediaMetadata event. Title and
 * description always come from the AudioItem, whatever the metadata holds.
 */
package pro.holy.bible.king.james;

final class Audio177955TrackInfoListener implements TrackInfoListener {
	final Audio177955 audio;
	final AudioItem audioItem;

	Audio177955TrackInfoListener(Audio177955 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata data) {
		this.audio.removeDialog(3);
		this.audio.trackInfoTask = null; this.audio.trackInfoItem = null;
		this.audio.trackInfoTitle = this.audioItem.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// so the previous track's values are not shown.
		if (data != null) {
			this.audio.trackInfoArtist = data.artist;
			this.audio.trackInfoAlbum = data.album;
			this.audio.trackInfoYear = data.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.audioItem.description;
		this.audio.trackInfoScrollY = 0;
		this.audio.showingTrackInfo = true;
		this.audio.showDialog(2);
		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
