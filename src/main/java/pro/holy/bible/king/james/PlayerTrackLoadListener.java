package pro.holy.bible.king.james;

/**
 * Passes loaded stream metadata to the player for display of the given item.
 */
final class PlayerTrackLoadListener implements StreamInfoTask.ResultListener {
	final Audio177975 player;
	final AudioItem item;

	
	PlayerTrackLoadListener(Audio177975 player, AudioItem item) {
		this.player = player;
		this.item = item;
	}

	@Override
	public final void onResult(StreamMetadata result) {
		player.showTrackInfo(item, result);
	}

	@Override
	public final void onProgress(String url, int code) {
		// On codes ERROR_PARSE or ERROR_CONNECTION the url is kept in lastBadHtml; other failure codes
		// are ignored.
		if (code == StreamInfoTask.ERROR_PARSE || code == StreamInfoTask.ERROR_CONNECTION) {
			player.lastBadHtml = url;
		}
	}
	
} //PlayerTrackLoadListener
