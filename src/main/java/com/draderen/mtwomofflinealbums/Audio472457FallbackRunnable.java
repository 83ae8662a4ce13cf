package com.draderen.mtwomofflinealbums;

/**
 * Fallback that Audio472457.lookUpTrack hands to DialogHost.lookUp: it stops playback and shows
 * dialog 2 built from the item alone.
 */
final class Audio472457FallbackRunnable
        implements Runnable {
    final AudioItem item;

    /**
     * The same as the metadata path but with every text field blank. Here initializeSeekBars runs
     * before the fields are set.
     */
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio472457.stopPlaying(activity);
        Audio472457.initializeSeekBars(activity);
        // The path and type still come from the item, so dialog 2 shows those two lines unless
        // they are empty.
        activity.editPath = item.path;
        activity.editTitle = "";
        activity.editArtist = "";
        activity.editAlbum = "";
        activity.editComment = "";
        activity.editType = item.type;
        // The text is refreshed before showDialog so that dialog 2 opens with this track's text.
        Audio472457.refreshTrackInfo(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }

    Audio472457FallbackRunnable(Audio472457 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    private final Audio472457 activity;

}
