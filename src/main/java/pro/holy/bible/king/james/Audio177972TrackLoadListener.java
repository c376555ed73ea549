/*
 * Result listener for a stream-info lookup on one audio item. Progress codes for parse or
 * connection errors store the reported URL on the owner, and the final metadata is passed with the
 * item to the owner's showTrackInfo.
 */
package pro.holy.bible.king.james;

final class Audio177972TrackLoadListener implements StreamInfoTask.ResultListener {
        private final Audio177972 owner;

        private final AudioItem item;

        Audio177972TrackLoadListener(Audio177972 activity, AudioItem item) {
            this.owner = activity;
            this.item = item;
        }

        @Override
        public final void onProgress(String url, int code) {
            // keep the address only for codes ERROR_PARSE and ERROR_CONNECTION
            if (code != StreamInfoTask.ERROR_PARSE && code != StreamInfoTask.ERROR_CONNECTION) {
                return;
            }
            owner.lastBadHtml = url;
        }

        @Override
        public final void onResult(final StreamMetadata metadata) {
            owner.showTrackInfo(item, metadata);
        }
}
