/*
 * Reports whether an active network exists and is connected; with no active network the result is
 * false.
 */
package it.drabevan.libs.midahelpers;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectivityHelper {

	public static boolean isDeviceOnline(Context ctx) {
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
