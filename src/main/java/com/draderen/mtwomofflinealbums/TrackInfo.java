/*
 * Extends a track lookup result with the title, artist, album and genre tags, each of them empty
 * until set.
 */
package com.draderen.mtwomofflinealbums;

/**
 * A looked-up track with the tags read from its file.
 */
public class TrackInfo extends TrackResult {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String genre = "";

    public TrackInfo(TrackResult result) {
        super(result.uri, result.path);
    }
}
