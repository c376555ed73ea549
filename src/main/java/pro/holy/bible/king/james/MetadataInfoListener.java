/*
 * Receives track metadata and copies the artist, album and year into the owner, with the title and
 * description from the AudioItem. It then fills the fields, marks the info as showing, swaps
 * dialog 3 for dialog 2 and logs the event.
 */
package pro.holy.bible.king.james;

final class MetadataInfoListener implements TrackInfoListener
{
	final Audio177953 owner;
	final AudioItem trackRes;
	
	MetadataInfoListener(Audio177953 owner, AudioItem trackRes)
	{
		this.owner = owner;
		this.trackRes = trackRes;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata meta)
	{
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();

		owner.trackInfoTitle = trackRes.title;
		
		// Null metadata leaves empty strings instead of nulls, so fillTrackInfoFields always gets
		// non-null values for these three fields.
		if (meta != null)
		{
			owner.trackInfoArtist = meta.artist;
			owner.trackInfoAlbum = meta.album;
			owner.trackInfoYear = meta.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = trackRes.description;

		owner.fillTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);

		Analytics.logEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
