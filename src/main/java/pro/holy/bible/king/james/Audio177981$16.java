package pro.holy.bible.king.james;

/**
 * Listener bound to one AudioItem. It forwards loaded metadata to the outer activity.
 */
final class Audio177981$16 implements StreamMetadataLoader.TrackLoadListener {
	
	final Audio177981 this$0;


	// final local variables
	final AudioItem item;


	Audio177981$16(final Audio177981 this$0, final AudioItem item) {
		this.this$0 = this$0;
		this.item = item;
	}
	
	
	
	@Override
	public final void onLoadStatus(final String html, final int exit_status) {
		// Only exit statuses -3 and -1 keep the HTML. Other statuses leave lastBadHtml unchanged.
		if (exit_status == -3 || exit_status == -1) {
			this$0.lastBadHtml = html;
		}
	}
	
	@Override
	public final void onMetadataLoaded(final StreamMetadata metadata) {
		Audio177981.access$3100(this$0, item, metadata);
	}
}
