package it.drabevan.itineraria.sloways;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened from the download notification: stops MapDownloaderService, asking first if the intent
 * says so, then finishes. Stopping the service cancels its running download.
 */
public class DownloaderAbortActivity extends Activity {

	private static final String EXTRA_ASK = "ask";

	public static Intent getCancelIntent(Context ctx, boolean ask) {
		Intent i = new Intent(ctx, DownloaderAbortActivity.class);
		i.putExtra(EXTRA_ASK, ask);
		// Started from a notification, outside the app's task.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return i;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (!getIntent().getBooleanExtra(EXTRA_ASK, true)) {
			stopDownload();
			finish();
			return;
		}

		// Yes stops the download; any way the dialog closes finishes the activity.
		new AlertDialog.Builder(this)
				.setMessage(R.string.map_download_abort)
				.setNegativeButton(android.R.string.no, null)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						stopDownload();
					}
				})
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						finish();
					}
				})
				.show();
	}

	private void stopDownload() {
		stopService(new Intent(this, MapDownloaderService.class));
	}
}
