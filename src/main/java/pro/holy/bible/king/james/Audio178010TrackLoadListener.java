/*
 * Listener for a StreamInfoTask started for one AudioItem. It keeps the progress text in the
 * owner's lastBadHtml only for statuses -3 and -1, and it hands the final StreamMetadata, together
 * with the item it was built for, to owner.onTrackInfoLoaded.
 */
package pro.holy.bible.king.james;


    final class Audio178010TrackLoadListener implements StreamInfoTask.ResultListener {


        @Override
        public final void onProgress(String html, int status) {
            // Keep the received text for statuses -3 and -1
            if (status == -3 || status == -1) {
                this.owner.lastBadHtml = html;
            }
        }


        @Override
        public final void onResult(StreamMetadata result) {
            this.owner.onTrackInfoLoaded (this.item, result);
        }


        final Audio178010 owner;
        final AudioItem item;


        Audio178010TrackLoadListener (Audio178010 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }


    }
