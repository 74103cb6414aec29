/*
 * Both methods share one listening session held in the two static fields. startAlert ends any
 * earlier session, then registers a single listener on every enabled provider except the passive
 * one. The first fix from any provider ends the session through stopAlert and then starts the SMS
 * activity. Callers can also call stopAlert to cancel while the alert is still waiting.
 */
package it.drabevan.itineraria.sloways.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import it.drabevan.itineraria.sloways.R;

import java.util.List;

/**
 * Sends the current position by SMS: listens to the enabled location providers and, at the first
 * fix, opens the SMS app with the position in the text; the recipient is chosen there.
 */
public class AlertSMSHelper {

	private static LocationManager locationManager;
	private static LocationListener listener;

	public static void startAlert(final Activity activity) {
		// Ending the previous session first means a second request never leaves an older listener
		// registered that could open the SMS app a second time.
		stopAlert();

		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);
		// After the passive provider is dropped, an empty list means no active provider is on, so
		// the user is told at once instead of waiting for a fix.
		providers.remove(LocationManager.PASSIVE_PROVIDER);
		if (providers.isEmpty()) {
			Toast.makeText(activity, R.string.alert_no_location, Toast.LENGTH_LONG).show();
			return;
		}

		Toast.makeText(activity, R.string.alert_waiting, Toast.LENGTH_LONG).show();
		listener = new LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				// The session ends before the SMS app opens, so a fix arriving later from another
				// provider finds no listener and opens nothing more.
				stopAlert();
				Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
				sms.putExtra("sms_body", activity.getString(R.string.alert_sms, location.getLatitude(), location.getLongitude()));
				activity.startActivity(sms);
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}
		};
		// The manager is stored only after the early return, so stopAlert has nothing to remove
		// when no provider was available. Zero time and distance let the first fix arrive as soon
		// as any provider has one.
		locationManager = lm;
		for (String provider : providers)
			lm.requestLocationUpdates(provider, 0, 0, listener);
	}

	/** Stops listening; harmless when nothing listens. */
	public static void stopAlert() {
		// The fields are set and cleared together, so a null manager means no session is active.
		if (locationManager != null) {
			locationManager.removeUpdates(listener);
			locationManager = null;
			listener = null;
		}
	}
}
