/*
 * An IntentService that runs downloads one at a time on its worker thread, while CANCEL is handled
 * on the main thread through the shared cancelled set. Each download writes to TO_PATH plus
 * ".part" and renames that file only once the whole body has arrived, so TO_PATH never holds a
 * partial file. Every broadcast is local and carries the request's extras.
 */
package com.draderen.mtwomofflinealbums;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES of TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE),
 * each with the request's extras. ACCEPT_HEADER is sent as the Accept header, and an answer whose
 * type is in UNACCEPTABLE_MIME_TYPES is an error.
 */
public class FileDownloader extends IntentService
{
	private static final String EXTRA = "com.draderen.mtwomofflinealbums.extra.";
	private static final String ACTION_CANCEL = "com.draderen.mtwomofflinealbums.FileDownloader.action.CANCEL";

	/**
	 * Uris whose CANCEL came in; a download checks it between blocks.
	 */
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader()
	{
		super("FileDownloader");
	}

	/**
	 * CANCEL is taken here on the main thread, so that it reaches a download that runs or waits
	 * on the worker thread. It is still queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			// A cancel for a uri with no running download stays in the set, so the next request
			// for that uri ends CANCELLED and then clears the entry in finally.
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
		{
			return;
		}

		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		String path = intent.getStringExtra(EXTRA + "TO_PATH");
		File part = new File(path + ".part");
		// Stays CANCELLED when the uri was cancelled before the request started or when download
		// returned false.
		String result = "CANCELLED";
		String error = null;
		HttpURLConnection connection = null;

		try
		{
			if (!cancelled.contains(uri))
			{
				connection = (HttpURLConnection) new URL(uri).openConnection();
				String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");

				if (accept != null)
				{
					connection.setRequestProperty("Accept", accept);
				}

				int code = connection.getResponseCode();
				String type = connection.getContentType();
				ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

				if (code != HttpURLConnection.HTTP_OK)
				{
					result = "ERROR";
					error = "HTTP " + code + " " + connection.getResponseMessage();
				}
				else if (type != null && unacceptable != null &&
					unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				{
					// The type is reduced to its lower-case bare form before the lookup:
					// "Audio/MPEG; charset=x" is checked as "audio/mpeg", so the list must hold
					// lower-case types.
					result = "ERROR";
					error = "Unacceptable content type " + type;
				}
				else if (download(intent, connection, part))
				{
					File file = new File(path);
					// File.renameTo's handling of an existing target depends on the platform, so
					// any old file at TO_PATH is removed first; a failed rename gives ERROR with
					// no message.
					file.delete();
					result = (part.renameTo(file) ? "DOWNLOADED" : "ERROR");
				}
			}
		}
		catch (IOException e)
		{
			result = "ERROR";
			error = e.toString();
		}
		finally
		{
			if (connection != null)
			{
				connection.disconnect();
			}

			// Removes the leftover part after an error or a cancel; after a successful rename the
			// part no longer exists. Clearing the uri lets a later request for it run.
			part.delete();
			cancelled.remove(uri);
		}

		Intent broadcast = reply(result, intent);

		if (error != null)
		{
			broadcast.putExtra(EXTRA + "ERROR_MESSAGE", error);
		}

		send(broadcast);
	}

	/**
	 * Copies the answer to the file with a PROGRESS broadcast for each block; false once cancelled.
	 */
	private boolean download(Intent intent, HttpURLConnection connection, File file) throws IOException
	{
		String uri = intent.getStringExtra(EXTRA + "FROM_URI");
		// This is -1 when the server sends no length, and then TOTAL_BYTES is left out of every
		// PROGRESS.
		long total = connection.getContentLengthLong();
		long done = 0;
		byte[] buffer = new byte[64 * 1024];
		send(reply("DOWNLOADING", intent));

		try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
		{
			for (int read = in.read(buffer); read >= 0; read = in.read(buffer))
			{
				// Checked after each read and before writing, so a cancel drops the block just
				// read.
				if (cancelled.contains(uri))
				{
					return false;
				}

				out.write(buffer, 0, read);
				done += read;
				// Counts the bytes actually read: a 150000-byte body read in full 65536-byte
				// blocks reports 65536, 131072, then 150000.
				Intent progress = reply("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", done);

				if (total >= 0)
				{
					progress.putExtra(EXTRA + "TOTAL_BYTES", total);
				}

				send(progress);
			}
		}

		return true;
	}

	private static Intent reply(String name, Intent request)
	{
		Intent broadcast = new Intent("com.draderen.mtwomofflinealbums.FileDownloader.broadcast." + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		return broadcast;
	}

	private void send(Intent broadcast)
	{
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
