package com.draderen.mtwomofflinealbums;

final class Audio472459$16 implements DialogHost.TrackListener {

	Audio472459$16(Audio472459 audio472459, AudioItem audioitem) {
		owner = audio472459;
		audioItem = audioitem;
	}

	@Override
	public final void onConnected(TrackInfo trackinfo) {
		Audio472459.access$3300(owner, audioItem, trackinfo);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -3 and -1 update the status message; all others are ignored.
		switch (i) {
		default:
			return;

		case -3:
		case -1:
			break;
		}
		owner.statusMessage = s;
	}

	final Audio472459 owner;
	final AudioItem audioItem;
}
