/*
 * Static helpers for the album dialogs. Both lookUp overloads share one private lookUp, which
 * checks the cache item and either returns a TrackResult or reports an error code and runs the
 * fallback. Each public overload then hands the result to its listener in its own form. The read
 * helpers pull tags from the downloaded file on a new thread and deliver them on the activity's
 * main thread.
 */
package com.draderen.mtwomofflinealbums;

import android.app.Activity;
import android.content.Context;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * The track-info lookup behind the album screens' dialogs: finds a track in the album's download
 * cache, and reads the downloaded file's tags.
 */
final class DialogHost {
    /** Why a track has no downloaded file: -1 not downloaded, -2 downloading, -3 download failed. */
    interface ErrorListener {
        void onError(String message, int code);
    }

    interface ResultListener extends ErrorListener {
        void onResult(TrackResult result);
    }

    interface TrackListener extends ErrorListener {
        void onConnected(TrackInfo info);
    }

    private DialogHost() {
    }

    static void lookUp(Context context, AudioCacheService cache, String uri, ResultListener listener, Runnable fallback) {
        // The cast picks the private overload; without it this call would match this same method.
        TrackResult result = lookUp(context, cache, uri, (ErrorListener) listener, fallback);
        if (result != null) {
            listener.onResult(result);
        }
    }

    static void lookUp(Context context, AudioCacheService cache, String uri, TrackListener listener, Runnable fallback) {
        TrackResult result = lookUp(context, cache, uri, (ErrorListener) listener, fallback);
        if (result != null) {
            listener.onConnected(new TrackInfo(result));
        }
    }

    /**
     * Gives the downloaded track; for a track with no downloaded file, tells the listener why and
     * runs the fallback instead.
     */
    private static TrackResult lookUp(Context context, AudioCacheService cache, String uri, ErrorListener listener, Runnable fallback) {
        // With no cache, the empty item is READY and not cached, so the track reports code -1. A
        // cached item means cache is non-null for getCachePath.
        CacheItem item = (cache == null ? CacheItem.empty() : cache.getCacheItem(uri));
        if (item.cached) {
            return new TrackResult(uri, cache.getCachePath(uri));
        }
        // QUEUED counts as downloading, so both statuses give code -2; CANCELLED, READY, and
        // DOWNLOADED without the cached flag all fall through to -1.
        if (item.status == CacheItem.Status.QUEUED || item.status == CacheItem.Status.DOWNLOADING) {
            listener.onError(context.getString(R.string.track_downloading), -2);
        } else if (item.status == CacheItem.Status.ERROR) {
            listener.onError(context.getString(R.string.track_download_failed), -3);
        } else {
            listener.onError(context.getString(R.string.track_not_downloaded), -1);
        }
        // The error is reported before the fallback runs, and null tells the public overloads to
        // skip their listener.
        fallback.run();
        return null;
    }

    static void readTrackInfo(Activity activity, TrackResult result, TrackInfoCallback callback, Runnable error) {
        read(activity, result.path, tags -> {
            TrackInfo info = new TrackInfo(result);
            // The indexes follow the key order passed below: title, artist, album, genre.
            info.title = tags[0];
            info.artist = tags[1];
            info.album = tags[2];
            info.genre = tags[3];
            callback.onTrackInfo(info);
        }, error, MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_GENRE);
    }

    static void readMetadata(Activity activity, TrackResult result, DialogCallback callback, Runnable error) {
        read(activity, result.path, tags -> {
            TrackMetadata metadata = new TrackMetadata();
            metadata.title = tags[0];
            metadata.artist = tags[1];
            metadata.album = tags[2];
            // Here the fourth key is the year, not the genre.
            metadata.year = tags[3];
            callback.onTrackMetadata(metadata);
        }, error, MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * Reads the tags ("" for a missing one) off the main thread, then hands them on, or runs error
     * when the file can't be read, on the main thread.
     */
    private static void read(Activity activity, String path, Consumer<String[]> found, Runnable error, int... keys) {
        new Thread(() -> {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(path);
                // tags[i] holds the value for keys[i], with a missing tag stored as "" so callers
                // never see null.
                String[] tags = new String[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    String tag = retriever.extractMetadata(keys[i]);
                    tags[i] = (tag == null ? "" : tag);
                }
                activity.runOnUiThread(() -> found.accept(tags));
            } catch (RuntimeException e) {
                activity.runOnUiThread(error);
            } finally {
                try {
                    // release runs in finally so the retriever is freed whichever callback was
                    // posted.
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
