package pro.holy.bible.king.james;

final class Audio177972TrackLoadListener implements StreamInfoTask.ResultListener {
        private final Audio177972 owner;

        private final AudioItem item;

        Audio177972TrackLoadListener(Audio177972 activity, AudioItem item) {
            this.owner = activity;
            this.item = item;
        }

        @Override
        public final void onProgress(String html, int responseCode) {
            // keep the response only for codes ERROR_PARSE and ERROR_CONNECTION
            if (responseCode != StreamInfoTask.ERROR_PARSE && responseCode != StreamInfoTask.ERROR_CONNECTION) {
                return;
            }
            owner.lastBadHtml = html;
        }

        @Override
        public final void onResult(final StreamMetadata metadata) {
            owner.showTrackInfo(item, metadata);
        }
}
