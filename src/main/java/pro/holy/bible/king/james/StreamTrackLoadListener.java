package pro.holy.bible.king.james;

final class StreamTrackLoadListener implements StreamInfoTask2.TrackLoadListener
{
	final Audio177953 owner;
	final AudioItem trackRes;
	
	StreamTrackLoadListener(Audio177953 owner, AudioItem trackRes)
	{
		this.owner = owner;
		this.trackRes = trackRes;
	}
	
	@Override
	public final void onError(final String html, final int retryCount)
	{
		// Only the -3 and -1 codes keep the returned HTML on the owner; other retry counts are
		// ignored.
		if(retryCount == -3 || retryCount == -1)
		{
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onLoaded(final StreamMetadata metadata)
	{
		owner.showTrackInfoDialog(trackRes, metadata);
	}
}
