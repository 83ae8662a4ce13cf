/*
 * A connectivity check that takes the application context from ActivityThread instead of a
 * caller's Context; it reports only whether some network is connected, not whether a server
 * answers.
 */
package com.draderen.mtwomofflinealbums;

import android.app.ActivityThread;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

final class NetworkUtil
{
	private NetworkUtil()
	{
	}

	/**
	 * Whether the device has a connected network now.
	 */
	static boolean isAvailable()
	{
		Context context = ActivityThread.currentApplication();
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();

		return (info != null && info.isConnected());
	}
}
