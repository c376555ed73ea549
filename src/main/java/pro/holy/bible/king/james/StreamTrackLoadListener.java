package pro.holy.bible.king.james;

final class StreamTrackLoadListener implements StreamInfoTask.ResultListener
{
	final Audio177953 owner;
	final AudioItem trackRes;
	
	StreamTrackLoadListener(Audio177953 owner, AudioItem trackRes)
	{
		this.owner = owner;
		this.trackRes = trackRes;
	}
	
	@Override
	public final void onProgress(final String html, final int retryCount)
	{
		// Only the ERROR_PARSE and ERROR_CONNECTION codes keep the returned HTML on the owner; other retry counts are
		// ignored.
		if(retryCount == StreamInfoTask.ERROR_PARSE || retryCount == StreamInfoTask.ERROR_CONNECTION)
		{
			owner.lastBadHtml = html;
		}
	}

	@Override
	public final void onResult(final StreamMetadata metadata)
	{
		owner.showTrackInfoDialog(trackRes, metadata);
	}
}
