package pro.holy.bible.king.james;

/*
	 * A listener that records failing stream references and shows the track info
	 * once stream metadata is available.
	 */
	final class Audio177908TrackLoadListener implements StreamInfoTask.ResultListener {
		final Audio177908 owner;

		final AudioItem item;

		/**
		 * One listener serves one item, and onResult always reports against that item.
		 */
		Audio177908TrackLoadListener(Audio177908 owner, AudioItem audioItem) {
			this.owner = owner;
			item = audioItem;
		}


		/**
		 * Only codes -3 and -1 are kept; others are ignored and leave any earlier recorded
		 * reference in place.
		 */
		@Override public final void onProgress(String rtsp, int errorCode) {
			// Only error codes -3 and -1 are recorded
			if ((errorCode != -3) && (errorCode != -1)) {
				return;
			}
			
			// Save the problematic stream reference string
			owner.lastBadHtml = rtsp;
		}

		/**
		 * metadata goes to showTrackInfo unchecked, with the item this listener was made for.
		 */
		@Override public final void onResult(StreamMetadata metadata) {
			// Show the track info with the new metadata
			owner.showTrackInfo(item, metadata);
		}
	};
