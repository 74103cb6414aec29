/*
 * Static helpers that hand work to other apps through implicit intents: a browser for a URL, a
 * mail app for an address, and a phone call that starts only after a yes/no dialog. A further
 * helper checks whether a given service class is running.
 */
package it.drabevan.libs.midahelpers;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class IntentHelper {

	public static void openWeb(Context ctx, String url) {
		ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void openEmail(Context ctx, String address) {
		// The address is appended as given after "mailto:", with no escaping.
		ctx.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address)));
	}

	/**
	 * Asks first; the call starts only on yes.
	 */
	public static void askAndCallNumber(final Context ctx, final String number) {
		new AlertDialog.Builder(ctx)
				.setMessage(ctx.getString(R.string.call_ask, number))
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_CALL places the call directly rather than opening the dialer, so
						// the app needs the call permission.
						ctx.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
					}
				}).create().show();
	}

	public static boolean isMyServiceRunning(Context ctx, Class<?> serviceClass) {
		ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; the match is on the fully qualified
		// class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClass.getName().equals(service.service.getClassName())) return true;
		}
		return false;
	}
}
