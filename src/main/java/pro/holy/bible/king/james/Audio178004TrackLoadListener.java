package pro.holy.bible.king.james;

/**
 * Stream info callback bound to one item. Progress codes -3 and -1 store the text, and results go
 * to showTrackInfo.
 */
final class Audio178004TrackLoadListener implements StreamInfoTask.ResultListener
{
    final Audio178004 activity;
    final AudioItem item;

    Audio178004TrackLoadListener(Audio178004 audio, AudioItem audioItem)
    {
        this.activity = audio;
        this.item = audioItem;
    }

    /**
     * Called if a server error occurs.
     *
     * @param sFilename
     * the filename of the requested URL
     * @param nServerErrorCode
     * the server error code
     */
    @Override
    public final void onProgress(String sFilename, int nServerErrorCode)
    {
        // Only error codes -3 and -1 record the filename; other codes are ignored.
        if ((nServerErrorCode == -3) || (nServerErrorCode == -1))
        {
            // Each matching call overwrites lastBadHtml, so only the latest text is kept.
            this.activity.lastBadHtml = sFilename;
        }
    }

    @Override
    public final void onResult(StreamMetadata streamMetadata)
    {
        // Plays the item captured when this callback was created, using the metadata the server
        // returned.
        activity.showTrackInfo(item, streamMetadata);
    }
}
