package com.zenvitia.newdjoff;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Tells whether the device has a connected active network. AudioCacheService.onCreate hands it
// the application context.
public final class ConnectivityChecker
{
	/**
	 * Held in a static field, so an application context, which lives as long as the process, is
	 * what belongs here.
	 */
	private static Context context;

	public static void setContext(final Context applicationContext) {
		context = applicationContext;
	}

	public static boolean isConnected() {
		boolean result = false;
		// Before setContext this is always false, the same answer as for no active network.
		if (context != null) {
			final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				final NetworkInfo info = manager.getActiveNetworkInfo();
				result = info != null && info.isConnected();
			}
		}
		return result;
	}
}
