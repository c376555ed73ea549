/*
 * StreamInfoTask listener that forwards the final stream metadata and its item to the activity's
 * loadTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio177968TrackLoadListener implements StreamInfoTask.ResultListener
{
	Audio177968TrackLoadListener(final Audio177968 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onProgress(final String html, final int errorCode) {
		// Codes -3 and -1 store the html on the activity; every other code is ignored.
		switch (errorCode) {
		case -3:
		case -1:
			audio.lastBadHtml = html;
			break;
		default:
			break;
		}
	}
	
	@Override
	public final void onResult(final StreamMetadata metadata)
	{
		audio.loadTrackInfo(item, metadata);
	}
	
	private final Audio177968 audio;
	private final AudioItem item;

}
