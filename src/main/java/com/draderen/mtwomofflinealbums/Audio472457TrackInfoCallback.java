/*
 * Callback that Audio472457.getTrackInfo hands to DialogHost.readMetadata. The title, artist and
 * album come from the metadata, not from the item, while the path and type always come from the
 * item. It then refreshes the text and shows dialog 2.
 */
package com.draderen.mtwomofflinealbums;

final class Audio472457TrackInfoCallback
        implements DialogCallback {
    final AudioItem item;

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        activity.removeDialog(3);
        Audio472457.stopPlaying(activity);
        activity.editPath = item.path;
        // Null metadata gives empty strings rather than null, the same blanks used when no
        // metadata is fetched.
        if (metadata != null) {
            activity.editTitle = metadata.title;
            activity.editArtist = metadata.artist;
            activity.editAlbum = metadata.album;
        } else {
            activity.editTitle = "";
            activity.editArtist = "";
            activity.editAlbum = "";
        }
        // The comment is blanked in both branches, so it never adds a line to dialog 2.
        activity.editComment = "";
        activity.editType = item.type;
        // The refresh comes before showDialog, so a newly created dialog 2 picks up trackText and
        // an existing one gets setMessage.
        Audio472457.refreshTrackInfo(activity);
        activity.trackInfoShown = true;
        // Runs after the fields are filled and trackInfoShown is true, unlike the no-metadata path.
        Audio472457.initializeSeekBars(activity);
        activity.showDialog(2);
    }

    Audio472457TrackInfoCallback(Audio472457 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    private final Audio472457 activity;
}
