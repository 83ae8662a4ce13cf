/*
 * Pairs a track's uri with the path of its downloaded file. Both are final once built.
 */
package com.draderen.mtwomofflinealbums;

/**
 * What the track lookup hands on: the track's uri and the path of its downloaded file.
 */
public class TrackResult {
    public final String uri;
    public final String path;

    public TrackResult(String uri, String path) {
        this.uri = uri;
        this.path = path;
    }
}
