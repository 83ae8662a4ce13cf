/*
 * Listener that Audio472459.lookUpTrack hands to DialogHost.lookUp; a connection starts the
 * metadata read for this listener's item.
 */
package com.draderen.mtwomofflinealbums;

final class Audio472459TrackListener implements DialogHost.TrackListener {

	Audio472459TrackListener(Audio472459 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}

	@Override
	public final void onConnected(TrackInfo trackinfo) {
		Audio472459.getTrackInfo(owner, audioItem, trackinfo);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 update the status message; all others are ignored.
		switch (code) {
		default:
			return;

		case -3:
		case -1:
			break;
		}
		// Only the break cases reach this line, because the default case returns first.
		owner.statusMessage = message;
	}

	final Audio472459 owner;
	final AudioItem audioItem;
}
