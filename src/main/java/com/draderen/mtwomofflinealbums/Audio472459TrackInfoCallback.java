/*
 * Callback that Audio472459.getTrackInfo hands to DialogHost.readMetadata. It fills the detail
 * fields, refreshes the text, marks the details as shown, updates the seek bar and then opens
 * dialog 2.
 */
package com.draderen.mtwomofflinealbums;

final class Audio472459TrackInfoCallback implements DialogCallback {

	Audio472459TrackInfoCallback(Audio472459 audio, AudioItem item) {
		owner = audio;
		audioItem = item;
	}

	@Override
	public final void onTrackMetadata(TrackMetadata trackmetadata) {
		// Dialog 3 is removed before dialog 2 is shown. Without metadata, title and path still
		// come from the item and the other fields are blank.
		owner.removeDialog(3);
		Audio472459.stopPlaying(owner);
		if (trackmetadata != null) {
			owner.detailTitle = audioItem.title;
			// A null artist, album or year from the metadata is skipped by showTrackText, so it
			// adds no line.
			owner.detailArtist = trackmetadata.artist;
			owner.detailAlbum = trackmetadata.album;
			owner.detailYear = trackmetadata.year;
			// The comment is always cleared, even when metadata exists.
			owner.detailComment = "";
			owner.detailPath = audioItem.path;
			Audio472459.refreshTrackInfo(owner);
		} else {
			owner.detailTitle = audioItem.title;
			owner.detailArtist = "";
			owner.detailAlbum = "";
			owner.detailYear = "";
			owner.detailComment = "";
			owner.detailPath = audioItem.path;
			Audio472459.refreshTrackInfo(owner);
		}
		owner.detailsShown = true;
		// The seek bar updates after playback stops and after the fields are set.
		Audio472459.initializeSeekBars(owner);
		owner.showDialog(2);
	}

	final Audio472459 owner;
	final AudioItem audioItem;
}
