/*
 * Handles the metadata result for one audio item in an Audio177974 activity. It removes dialog 3,
 * clears the pending task and item, fills the track info fields from the metadata and the item,
 * and resets the scroll offset. It then shows dialog 2 and logs the MediaMetadata event.
 */
package pro.holy.bible.king.james;

final class Audio177974TrackInfoListener implements TrackInfoListener {
      final Audio177974 owner;
      final AudioItem item;

    Audio177974TrackInfoListener(Audio177974 audio177974, AudioItem audioitem) {
owner= audio177974;item= audioitem;         
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo) {
        owner.removeDialog(3);
        owner.infoTask = null; owner.pendingItem = null;
        owner.trackInfoTitle = item.title;
        // With no metadata, the fields are set to empty strings rather than null, so
        // the dialog gets no nulls from this path.
        if(trackinfo!=null) {
          owner.trackInfoArtist  = trackinfo.artist;
          owner.trackInfoAlbum   = trackinfo.album;
          owner.trackInfoYear    = trackinfo.year;
        } else {
          owner.trackInfoArtist  = "";
          owner.trackInfoAlbum   = "";
          owner.trackInfoYear    = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoScrollY = 0;
        owner.showDialog(2);
        Analytics.logEvent("Audio",
            "Show Track Info",
            "MediaMetadata");
      }
    }
