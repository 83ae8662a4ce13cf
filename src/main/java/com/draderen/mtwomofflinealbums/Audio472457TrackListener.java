/*
 * Listener that Audio472457.lookUpTrack hands to DialogHost.lookUp. A connection passes its
 * TrackInfo on to the metadata read, while errors only record a message.
 */
package com.draderen.mtwomofflinealbums;

final class Audio472457TrackListener
        implements DialogHost.TrackListener {
    final AudioItem item;

    @Override
    public final void onConnected(TrackInfo trackinfo) {
        // The TrackInfo goes to getTrackInfo unchanged, together with the item captured at
        // construction.
        Audio472457.getTrackInfo(activity, item, trackinfo);
    }

    /**
     * Only codes -3 and -1 store the text; any other code leaves errorMessage unchanged.
     */
    @Override
    public final void onError(String message, int code) {
        switch (code) {
            case -3:
                // fall through
            case -1:
                activity.errorMessage = message;
                return;
        }
    }

    /**
     * Keeps the activity and item that the result callbacks act on.
     */
    Audio472457TrackListener(Audio472457 audio, AudioItem item) {
        activity = audio;
        this.item = item;
    }

    private final Audio472457 activity;
}
