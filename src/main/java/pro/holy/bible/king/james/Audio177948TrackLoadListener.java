/*
 * Stream info listener for Audio177948. It stores the response of progress codes -3 and -1 in
 * lastBadHtml and forwards the final metadata, with its item, to showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio177948TrackLoadListener implements StreamInfoTask.ResultListener {
	final Audio177948 audio;
	final AudioItem item;

	Audio177948TrackLoadListener(Audio177948 activity, AudioItem audioItem) {
		audio = activity;
		item = audioItem;
	}

	@Override
	public final void onProgress(String response, int errorCode) {
		if ((errorCode == -3) || (errorCode == -1))
			audio.lastBadHtml = response;
	}

	@Override
	public final void onResult(StreamMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
}
