/*
 * Holds an album's thirteen string fields and its tracks. fields and setFields fix the field order
 * that both the file format and the String[] constructor use. PlaylistLoader stores a header
 * (FORMAT and the write time), then nullable strings and a track count, and another thread can
 * cancel it between tracks. PlaylistExpander appends tracks from parallel arrays and copies itself
 * into a plain Playlist on build.
 */
package com.draderen.mtwomofflinealbums;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An album's playlist: its fields and its tracks.
 */
public class Playlist {
    public String id;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String genre;
    public String year;
    public String copyright;
    public String type;
    public String keywords;
    public String author;
    public String category;
    public String cover;
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    public Playlist() {
    }

    /**
     * Takes the fields in the order that fields() gives them, as an album's resources list them.
     */
    public Playlist(String[] fields) {
        setFields(fields);
    }

    /**
     * The order is the contract: index 0 is id and index 12 is cover, matching setFields, and
     * readPlaylist sizes its array from this length.
     */
    final String[] fields() {
        return new String[] { id, title, description, artist, album, genre, year, copyright, type,
                keywords, author, category, cover };
    }

    /**
     * The array needs at least thirteen entries, else ArrayIndexOutOfBoundsException; extra
     * entries are ignored.
     */
    final void setFields(String[] fields) {
        id = fields[0];
        title = fields[1];
        description = fields[2];
        artist = fields[3];
        album = fields[4];
        genre = fields[5];
        year = fields[6];
        copyright = fields[7];
        type = fields[8];
        keywords = fields[9];
        author = fields[10];
        category = fields[11];
        cover = fields[12];
    }

    /**
     * Reads and writes a playlist file in the app's files folder: a header (a format mark and the
     * time it was written), then the fields and the tracks.
     */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * The mark that openInput expects as the file's first int; any other value leaves the
         * loader FAILED.
         */
        private static final int FORMAT = 0x504c5331;

        /** Set to CANCELLED from another thread to stop a read between two tracks. */
        public volatile LoadState state = LoadState.IDLE;
        /** When the opened file was written, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private String fileName;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isLoading() {
            return state == LoadState.LOADING;
        }

        public boolean isSaving() {
            return state == LoadState.SAVING;
        }

        /**
         * Reads the header of the file. A missing file throws FileNotFoundException; a file that
         * is not a playlist leaves the loader FAILED.
         */
        public void open(Context context, String fileName) throws IOException {
            // Kept for readPlaylist, which reopens the same file and reads the header again.
            this.fileName = fileName;
            setState(LoadState.LOADING);
            // A missing file throws from openFileInput while the state is still LOADING.
            DataInputStream in = openInput(context);
            if (in != null) {
                in.close();
            }
        }

        /**
         * Reads the playlist of the opened file; null when the read is cancelled or the file is
         * not a playlist.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            setState(LoadState.LOADING);
            try (DataInputStream in = openInput(context)) {
                if (in == null) {
                    return null;
                }
                Playlist result = new Playlist();
                String[] fields = new String[result.fields().length];
                for (int i = 0; i < fields.length; i++) {
                    fields[i] = readString(in);
                }
                result.setFields(fields);
                // Each track is four nullable strings in the order AudioItem's constructor takes
                // them, as write puts them.
                for (int count = in.readInt(); count > 0; count--) {
                    // Checked before each track, so a cancel stops the read between tracks, and
                    // the stream still closes through try-with-resources.
                    if (isCancelled()) {
                        return null;
                    }
                    result.tracks.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // LOADED is reached only when every track was read.
                setState(LoadState.LOADED);
                return result;
            } catch (IOException e) {
                // Marks FAILED and rethrows, so callers see both the state and the exception; a
                // truncated file ends here with EOFException.
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void write(Context context, String fileName) throws IOException {
            setState(LoadState.SAVING);
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
                // Taken before writing so that the file's header and this field hold the same
                // value.
                timestamp = System.currentTimeMillis();
                out.writeInt(FORMAT);
                out.writeLong(timestamp);
                for (String field : playlist.fields()) {
                    writeString(out, field);
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    writeString(out, item.path);
                    writeString(out, item.title);
                    writeString(out, item.subtitle);
                    writeString(out, item.type);
                }
                setState(LoadState.SAVED);
            } catch (IOException e) {
                setState(LoadState.FAILED);
                throw e;
            }
        }

        /** Opens the file past its header, or gives null and FAILED when it has no playlist header. */
        private DataInputStream openInput(Context context) throws IOException {
            DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
            try {
                // A good mark also reads the timestamp, leaving the stream at the first field.
                if (in.readInt() == FORMAT) {
                    timestamp = in.readLong();
                    return in;
                }
            } catch (EOFException e) {
                // too short for a header
            }
            // Closed here because a null return leaves the caller nothing to close.
            in.close();
            setState(LoadState.FAILED);
            return null;
        }

        /** A cancel set meanwhile stays. */
        private void setState(LoadState newState) {
            if (state != LoadState.CANCELLED) {
                state = newState;
            }
        }

        static String readString(DataInputStream in) throws IOException {
            // A false flag stands for null, so nulls survive the round trip; AudioCacheMap uses
            // the same format for file names.
            return in.readBoolean() ? in.readUTF() : null;
        }

        static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
                out.writeUTF(value);
            }
        }
    }

    /**
     * Builds an expanded playlist: the album's fields set on it, and a track for each entry of the
     * four arrays.
     */
    public static class PlaylistExpander extends Playlist {
        private enum ExpandState { PENDING, EXPANDING, BUILT, CANCELLED }

        /**
         * Volatile so that a cancel from another thread stops an expand running elsewhere.
         */
        private volatile ExpandState state = ExpandState.PENDING;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to EXPANDING, so expand after a cancel or a build keeps that
            // state; repeated calls append more tracks.
            if (state == ExpandState.PENDING) {
                state = ExpandState.EXPANDING;
            }
            // The other three arrays must be at least as long as files, else
            // ArrayIndexOutOfBoundsException; a cancel stops the loop between tracks.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // The result gets a new tracks list holding the same AudioItems, so later expand calls
            // do not change a built playlist.
            Playlist result = new Playlist(fields());
            result.tracks.addAll(tracks);
            state = ExpandState.BUILT;
            return result;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        public boolean isPending() {
            return state == ExpandState.PENDING;
        }

        public boolean isExpanding() {
            return state == ExpandState.EXPANDING;
        }
    }
}
