/*
 * An immutable track record. PlaylistLoader writes and reads its four strings in the order path,
 * title, subtitle, type, and PlaylistExpander builds it from parallel arrays.
 */
package com.draderen.mtwomofflinealbums;

/**
 * One track of a playlist: the file's path on the albums' server, its title, its subtitle (the
 * track's description) and its type.
 */
public class AudioItem {
    public final String path;
    public final String title;
    public final String subtitle;
    public final String type;

    public AudioItem(String path, String title, String subtitle, String type) {
        this.path = path;
        this.title = title;
        this.subtitle = subtitle;
        this.type = type;
    }
}
