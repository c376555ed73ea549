/*
 * Forwards a stream info task's final metadata, with its item, to Audio177974.showTrackInfo. It
 * records the html of progress reports with result -3 or -1 in the activity's lastBadHtml.
 */
package pro.holy.bible.king.james;

final class Audio177974TrackLoadListener implements StreamInfoTask.ResultListener {
  final Audio177974 owner;
  final AudioItem item;

    Audio177974TrackLoadListener(Audio177974 audio177974, AudioItem audioitem) {
owner= audio177974;item= audioitem;         
    }

    @Override
    public final void onProgress(String html, int result) {
      if(result == -3
          || result == -1) {
        owner.lastBadHtml = html;
      }
    }

    @Override
    public final void onResult(StreamMetadata metadata) {
      owner.showTrackInfo(item, metadata);
    }
  }
