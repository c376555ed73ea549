package pro.holy.bible.king.james;

/**
 * Records the HTML only for error codes -3 and -1; any other code is ignored.
 */
final class ShowTrackInfoLoadListener implements TrackHtmlLoader.TrackLoadListener {
    final Audio177995 activity;
    final AudioItem track;

    ShowTrackInfoLoadListener(Audio177995 audio177995, AudioItem track) {
        activity = audio177995;
        this.track = track;

    }

    @Override
    public final void onError(String html, int error) {
        switch (error) {
            case -3: {
                activity.lastBadHtml = html;
                break;

            }
            case -1: {
                activity.lastBadHtml = html;
                break;

            }
        }

    }

    @Override
    public final void onLoaded(StreamMetadata metadata) {
        activity.showTrackInfo(track, metadata);
    }
}
