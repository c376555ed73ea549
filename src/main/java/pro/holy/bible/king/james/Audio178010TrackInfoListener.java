/*
 * Callback run with the metadata result for one AudioItem. It copies the item's title and
 * description, and the metadata's artist, album and year, into fields of its Audio178010 owner. It
 * then clears the owner's pending request, swaps dialog 3 for dialog 2 and logs an analytics
 * event.
 */
package pro.holy.bible.king.james;


    final class Audio178010TrackInfoListener implements TrackInfoListener {


        @Override
        public final void onTrackInfo (TrackMetadata metadata) {
            this.owner.removeDialog (3);
            this.owner.loadTask = null;
            this.owner.trackInfoTitle = this.item.title;
            // A null metadata result still opens dialog 2. Artist, album and year are set to empty
            // strings, so values left from an earlier track are overwritten rather than shown
            // again.
            if (metadata != null) {
                this.owner.trackInfoArtist = metadata.artist;
                this.owner.trackInfoAlbum = metadata.album;
                this.owner.trackInfoYear = metadata.year;
            } else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }
            // Shoutcast text is always blank on this path, whether or not metadata arrived.
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.pendingItem = null;
            this.owner.showDialog (2);
            Analytics.logEvent ("Audio", "Show Track Info", "MediaMetadata");
        }


        final Audio178010 owner;
        final AudioItem item;


        Audio178010TrackInfoListener (Audio178010 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }


    }
