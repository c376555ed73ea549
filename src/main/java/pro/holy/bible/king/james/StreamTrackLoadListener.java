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
	public final void onProgress(final String url, final int code)
	{
		// Only the ERROR_PARSE and ERROR_CONNECTION codes keep the stream's address on the owner;
		// other codes are ignored.
		if(code == StreamInfoTask.ERROR_PARSE || code == StreamInfoTask.ERROR_CONNECTION)
		{
			owner.lastBadHtml = url;
		}
	}

	@Override
	public final void onResult(final StreamMetadata metadata)
	{
		owner.showTrackInfoDialog(trackRes, metadata);
	}
}
