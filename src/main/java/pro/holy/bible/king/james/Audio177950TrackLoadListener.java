/*
 * Stream info listener for Audio177950. Progress codes -3 and -1 store their url in the activity's
 * lastBadInfoUrl; any other code is ignored. The result is handed with the item to showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio177950TrackLoadListener implements StreamInfoTask.ResultListener {
	private final Audio177950 owner;
	private final AudioItem item;
	
	Audio177950TrackLoadListener(Audio177950 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
    public final void onProgress(String url, int error) {
    	// Only errors -3 and -1 remember the url
    	if (error != -3 && error != -1) {
    		return;
    	}
    	owner.lastBadInfoUrl = url;
    }

    @Override
    public final void onResult(StreamMetadata sm) {
		owner.showTrackInfo(item, sm);
    }
}
