/*
 * Listener that Audio472455.lookUpTrack hands to DialogHost.lookUp. A result goes on to the tag
 * read with this listener's item.
 */
package com.draderen.mtwomofflinealbums;

final class Audio472455TrackListener implements DialogHost.ResultListener {
	final Audio472455 outer;
	final AudioItem audioItem;
	Audio472455TrackListener(Audio472455 audio, AudioItem item)
	{
		super();
		outer = audio;
		audioItem = item;
	}
	@Override
	public final void onResult(TrackResult trackresult)
	{
		// The item captured at construction stays with the result, so dialog 2 describes the track
		// that was pressed.
		Audio472455.getTrackInfo(outer, audioItem, trackresult);
	}
	@Override
	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 store the message. They fall through to the return, and every other
		// code is ignored.
		switch(code) {
		case -3:
		case -1:
			outer.statusMessage = message;
		default:
			return;
		}
	}
}
