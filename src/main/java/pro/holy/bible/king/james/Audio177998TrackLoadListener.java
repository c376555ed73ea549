/*
 * Relays a StreamInfoTask for one AudioItem: codes -3 and -1 store the reported text in
 * lastBadHtml, and the final metadata goes to showTrackInfo together with the track.
 */
package pro.holy.bible.king.james;

final class Audio177998TrackLoadListener
	implements StreamInfoTask.ResultListener
{

	Audio177998TrackLoadListener(Audio177998 audio177998, AudioItem audioitem)
	{
		outer = audio177998;
		track = audioitem;
	}

	@Override
	public final void onProgress(String html, int errorCode)
	{
		if(errorCode == -3 || errorCode == -1)
			outer.lastBadHtml = html;
	}

	@Override
	public final void onResult(StreamMetadata streammetadata)
	{
		outer.showTrackInfo(track, streammetadata);
	}

	final Audio177998 outer;
	final AudioItem track;
}
