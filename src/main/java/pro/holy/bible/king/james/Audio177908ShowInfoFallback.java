package pro.holy.bible.king.james;

/*
			 * Shows the track info dialog with empty metadata.
			 */
			final class Audio177908ShowInfoFallback implements Runnable {
				final Audio177908 owner;

				final AudioItem item;

				/**
				 * The item gives the title and description that are shown in place of metadata.
				 */
				Audio177908ShowInfoFallback(Audio177908 audio177908, AudioItem audioItem) {
					owner = audio177908;
					item = audioItem;
				}

				@Override public final void run() {
					// Remove dialog 3
					owner.removeDialog(3);
					
					// Display the information
					owner.infoTask = null;
					// Here the display is updated before the fields are set, unlike the metadata
					// path, so it reflects the earlier values until refreshTrackInfoViews runs.
					owner.trackInfoScrollY = 0;
	
					// Record the information for display
					owner.trackInfoTitle = item.title;
					// Metadata fields are set to empty strings, not null, so values from an
					// earlier track are cleared.
					owner.trackInfoArtist = "";
					owner.trackInfoAlbum = "";
					owner.trackInfoYear = "";
					owner.trackInfoShoutcast = "";
					owner.trackInfoDescription = item.description;
					
					// Display the information on the screen
					owner.trackInfoScrollY = 0;
					// The flag is set before showDialog(2), so it is already true when the dialog
					// opens.
					owner.showingTrackInfo = true;
					owner.showDialog(2);
					
					// Keep a record of displaying track info in the analytics
					Analytics.logEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
				}
			}
