/*
 * Fills the owner's track-info fields from the item alone: clears loadTask and pendingItem and
 * copies title and description. It empties artist, album, year and shoutcast, resets
 * trackInfoScrollY to 0, then opens dialog 2 and logs the error label.
 */
package pro.holy.bible.king.james;


                    final class Audio178010ShowInfoFallback implements Runnable {


                        @Override
                        public final void run() {
                            this.owner.removeDialog (3);
                            this.owner.loadTask = null;
                            this.owner.pendingItem = null;
                            this.owner.trackInfoTitle = this.item.title;
                            this.owner.trackInfoArtist = "";
                            this.owner.trackInfoAlbum = "";
                            this.owner.trackInfoYear = "";
                            this.owner.trackInfoShoutcast = "";
                            this.owner.trackInfoDescription = this.item.description;
                            this.owner.trackInfoScrollY = 0;
                            this.owner.showingTrackInfo = true;
                            // Comes after every assignment, so anything reading the fields while
                            // dialog 2 opens sees this item's values.
                            this.owner.showDialog (2);
                            Analytics.logEvent ("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
                        }


                        /**
                         * Final, and set by the constructor below before run can be called.
                         */
                        final Audio178010 owner;
                        final AudioItem item;


                        Audio178010ShowInfoFallback (Audio178010 owner, AudioItem item) {
                            this.owner = owner;
                            this.item = item;
                        }


                    }
