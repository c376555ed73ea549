/*
 * Shows track info built only from the AudioItem when reading the track's file descriptor fails:
 * it blanks the artist, album, year and shoutcast fields, removes dialog 3, shows dialog 2 and
 * logs an analytics event.
 */
package pro.holy.bible.king.james;

final class ErrorInfoRunnable implements Runnable
{
	final Audio177953 owner;
	final AudioItem trackRes;
	
	ErrorInfoRunnable(Audio177953 owner, AudioItem trackRes)
	{
		this.owner = owner;
		this.trackRes = trackRes;
	}
		
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.hideTrackInfoLoading();
		
		// Here the dialog is prepared before the fields are set, whereas MetadataInfoListener
		// prepares it after.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = trackRes.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = trackRes.description;
		
		owner.fillTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		
		Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
