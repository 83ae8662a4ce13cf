/*
 * Holds a track's title, artist, album and year, each of them empty until read.
 */
package com.draderen.mtwomofflinealbums;

/**
 * The tags read from a downloaded track's file.
 */
public class TrackMetadata {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
}
