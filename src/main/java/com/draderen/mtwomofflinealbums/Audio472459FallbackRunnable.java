/*
 * Fallback that Audio472459.lookUpTrack hands to DialogHost.lookUp. It shows dialog 2 with only
 * the item's title and path, after stopping playback and refreshing the seek bar.
 */
package com.draderen.mtwomofflinealbums;

final class Audio472459FallbackRunnable implements Runnable {

	Audio472459FallbackRunnable(Audio472459 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio472459.stopPlaying(owner);
		Audio472459.initializeSeekBars(owner);
		owner.detailTitle = audioItem.title;
		owner.detailArtist = "";
		owner.detailAlbum = "";
		owner.detailYear = "";
		owner.detailComment = "";
		owner.detailPath = audioItem.path;
		// The text is refreshed before showDialog, so dialog 2 opens with this track.
		Audio472459.refreshTrackInfo(owner);
		owner.detailsShown = true;
		owner.showDialog(2);
	}

	final Audio472459 owner;
	final AudioItem audioItem;
}
