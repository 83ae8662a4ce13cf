/*
 * Callback that Audio472455.getTrackInfo gives to DialogHost.readTrackInfo. It takes the title and
 * location from the item and the artist, album and genre from trackinfo, then shows dialog 2 with
 * that text.
 */
package com.draderen.mtwomofflinealbums;

final class Audio472455TrackInfoCallback implements TrackInfoCallback {
	final Audio472455 outer;
	final AudioItem audioItem;
	Audio472455TrackInfoCallback(Audio472455 audio, AudioItem item)
	{
		super();
		outer = audio;
		audioItem = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		outer.removeDialog(3);
		Audio472455.stopPlaying(outer);
		outer.trackTitle = audioItem.title;
		// With no track info, the fields are cleared so values from a previous track are not
		// shown.
		if(trackinfo != null)
		{
			// A null artist, album or genre here is skipped by showTrackText rather than printed.
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackGenre = trackinfo.genre;
		} else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackGenre = "";
		}
		outer.trackComment = "";
		outer.trackLocation = audioItem.path;
		Audio472455.refreshTrackInfo(outer);
		outer.trackInfoShown = true;
		// The seek bar updates after playback has stopped, so it shows the stopped state.
		Audio472455.initializeSeekBars(outer);
		outer.showDialog(2);
	}
}
