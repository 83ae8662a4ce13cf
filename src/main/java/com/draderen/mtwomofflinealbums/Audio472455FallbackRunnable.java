/*
 * Fallback that Audio472455.lookUpTrack hands to DialogHost.lookUp. It fills the activity's fields
 * from its item, stops playback, refreshes the seek bar, and then shows dialog 2.
 */
package com.draderen.mtwomofflinealbums;

final class Audio472455FallbackRunnable implements Runnable {
	final Audio472455 outer;
	final AudioItem audioItem;
	Audio472455FallbackRunnable(Audio472455 audio, AudioItem item)
	{
		super();
		outer = audio;
		audioItem = item;
	}
	@Override
	public final void run()
	{
		// Fallback without track info: shows dialog 2 with only the title and location. The
		// remaining fields are blanked.
		outer.removeDialog(3);
		Audio472455.stopPlaying(outer);
		Audio472455.initializeSeekBars(outer);
		outer.trackTitle = audioItem.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackGenre = "";
		outer.trackComment = "";
		outer.trackLocation = audioItem.path;
		// The text is refreshed before showDialog, so a newly created dialog 2 starts with this
		// track's text.
		Audio472455.refreshTrackInfo(outer);
		outer.trackInfoShown = true;
		outer.showDialog(2);
	}
}
