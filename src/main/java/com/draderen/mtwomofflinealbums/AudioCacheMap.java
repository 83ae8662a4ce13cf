/*
 * Tracks download state per uri in a ConcurrentHashMap that download and save threads share.
 * Setters create an item on first use through item(), while getters fall back to a fresh empty
 * item and never add one. read and write store a count and then one record per uri. merge folds in
 * another map and deletes the files that lose. Only file names are stored, and getPath rebuilds
 * each path under the audio directory.
 */
package com.draderen.mtwomofflinealbums;

import android.app.ActivityThread;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The download cache of one cache file: each tracked uri with its CacheItem. The downloaded files
 * live in one directory of the app's files.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleted(String uri, String path, boolean success);
	}

	/**
	 * Shared placeholder for no map.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Volatile so that another thread may replace or clear these listeners; each use copies the
	 * listener to a local first, so a change after the null check cannot cause a
	 * NullPointerException.
	 */
	public volatile DeleteListener deleteListener;
	public volatile StatusListener statusListener;

	/**
	 * This is a ConcurrentHashMap, so a null uri given to its get or put throws
	 * NullPointerException; contains and getItem check for null first.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener)
	{
		this.deleteListener = deleteListener;
	}

	/**
	 * Takes in the items of other. Where both track a uri, a downloaded item wins over one that is
	 * not, and other's wins a tie; the losing item's downloaded file, where it is another file, is
	 * deleted and reported through deleteListener.
	 */
	public void merge(AudioCacheMap other)
	{
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet())
		{
			final String uri = entry.getKey();
			CacheItem theirs = entry.getValue();
			CacheItem ours = items.get(uri);

			// Our downloaded item is kept when theirs is not downloaded; in every other case
			// theirs replaces ours.
			if (ours != null && ours.cached && !theirs.cached)
			{
				continue;
			}

			if (ours != null && ours.cached && ours.fileName != null && !ours.fileName.equals(theirs.fileName))
			{
				// Taken before the put below, so the path still names our losing file; after the
				// put it would name theirs.
				final String path = getPath(uri);
				FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback()
				{
					@Override
					public void onComplete(boolean success)
					{
						DeleteListener listener = deleteListener;

						if (listener != null)
						{
							listener.onDeleted(uri, path, success);
						}
					}
				});

				deleter.execute(path);
			}

			items.put(uri, theirs);
		}
	}

	public void setStatus(String uri, CacheItem.Status status)
	{
		CacheItem item = item(uri);

		// Only a real change is stored and reported, so setting the same status twice notifies
		// once.
		if (item.status != status)
		{
			item.status = status;
			StatusListener listener = statusListener;

			if (listener != null)
			{
				listener.onStatusChanged(uri, status);
			}
		}
	}

	public CacheItem.Status getStatus(String uri)
	{
		return getItem(uri).status;
	}

	public void setCached(String uri, boolean cached)
	{
		item(uri).cached = cached;
	}

	public boolean isCached(String uri)
	{
		return getItem(uri).cached;
	}

	public boolean contains(String uri)
	{
		return (uri != null && items.containsKey(uri));
	}

	/**
	 * The path of the uri's file, or "" when it has none.
	 */
	public String getPath(String uri)
	{
		String fileName = getItem(uri).fileName;

		return (fileName == null ? "" : new File(getDirectory(), fileName).getPath());
	}

	/**
	 * The uri's item, or an empty one when the uri is not tracked.
	 */
	public CacheItem getItem(String uri)
	{
		CacheItem item = (uri == null ? null : items.get(uri));

		// The empty item is a new object on each call, so changes made to it are not kept in the
		// map.
		return (item == null ? CacheItem.empty() : item);
	}

	public String getDirectory()
	{
		return new File(ActivityThread.currentApplication().getFilesDir(), "audio").getPath();
	}

	/**
	 * A file name for the uri, unique to it: the hash of the uri before its last path segment.
	 */
	public String createFileName(String uri)
	{
		String name = Uri.parse(uri).getLastPathSegment();

		// Eight hex digits of the hash: a uri hashing to 0x1a2b and ending in /x.mp3 gives
		// "00001a2b_x.mp3", and one with no path segment gives "00001a2b_".
		return String.format("%08x_%s", uri.hashCode(), (name == null ? "" : name));
	}

	public void setFileName(String uri, String fileName)
	{
		item(uri).fileName = fileName;
	}

	public void setProgress(String uri, int size)
	{
		item(uri).progress = size;
	}

	/**
	 * Reads a map written by write. A missing file throws FileNotFoundException.
	 */
	static AudioCacheMap read(File file) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(null);

		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
		{
			// Record layout, matching write: uri, optional file name, cached flag, status name,
			// progress.
			for (int count = in.readInt(); count > 0; count--)
			{
				CacheItem item = new CacheItem();
				String uri = in.readUTF();
				item.fileName = Playlist.PlaylistLoader.readString(in);
				item.cached = in.readBoolean();
				// An unknown status name throws IllegalArgumentException, which escapes read.
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.progress = in.readInt();
				map.items.put(uri, item);
			}
		}

		return map;
	}

	void write(File file) throws IOException
	{
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
		{
			// Copied first so the count written equals the number of records that follow, even
			// while other threads change the map.
			Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
			out.writeInt(snapshot.size());

			for (Map.Entry<String, CacheItem> entry : snapshot.entrySet())
			{
				CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				Playlist.PlaylistLoader.writeString(out, item.fileName);
				out.writeBoolean(item.cached);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		}
	}

	private CacheItem item(String uri)
	{
		CacheItem item = items.get(uri);

		if (item == null)
		{
			item = new CacheItem();
			items.put(uri, item);
		}

		return item;
	}
}
