package pro.holy.bible.king.james;

/**
 * Receives the stream-info results for one item and hands them to the outer screen.
 */
final class Audio178001_TrackLoadListener implements StreamInfoTask.ResultListener
{
	final Audio178001 outer;
	final AudioItem item;
	
	Audio178001_TrackLoadListener(Audio178001 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	/** Invoked when the metadata has been parsed from the source. */
	@Override
	public void onResult(StreamMetadata metadata)
	{
		outer.showTrackInfo(item, metadata);
	}
	
	/** Invoked with the stream's address and a result code. */
	@Override
	public void onProgress(String url, int code)
	{
		switch (code)
		{
		// Only codes ERROR_PARSE and ERROR_CONNECTION keep the address in lastBadHtml; every other
		// code is ignored.
		case StreamInfoTask.ERROR_PARSE:
		case StreamInfoTask.ERROR_CONNECTION:
			// Keep the address for these two codes:
			outer.lastBadHtml = url;
			break;
		}
	}
}
