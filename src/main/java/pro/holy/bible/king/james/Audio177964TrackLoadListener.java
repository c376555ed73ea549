/*
 * StreamInfoTask listener whose onResult hands the stream metadata, together with the item given
 * at construction, to the owner's showTrackInfoDialog.
 */
package pro.holy.bible.king.james;

final class Audio177964TrackLoadListener
				implements StreamInfoTask.ResultListener {
	final Audio177964 owner;
	final AudioItem item;

	Audio177964TrackLoadListener(Audio177964 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onProgress(String stationName, int addToFifoResult) {
		// Only codes -3 and -1 record the station name; any other code is ignored.
		boolean broadcastError =
			((addToFifoResult == -3) || (addToFifoResult == -1));
		if (broadcastError) {
			owner.lastBadHtml = stationName;
		}
	}

	@Override
	public final void onResult(
			StreamMetadata metadata) {
		owner.showTrackInfoDialog(item, metadata);
	}
}
