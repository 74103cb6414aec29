/*
 * Runs one map tile download at a time as a started service, writing an MBTiles file named after
 * the hash and idx arguments under the external data path. Callers build the intent extra with
 * forgeArguments. onStartCommand starts work only when that map is not already offline, no other
 * download holds the static currentIntent, and the device is online. startWork shows an ongoing
 * notification, registers a connectivity receiver and runs an AsyncTask whose progress updates the
 * notification. When the task ends it records the result in LocalStorage, switches the
 * notification to done or failed and stops the service; onDestroy cancels any task still running
 * and unregisters the receiver.
 */
package it.drabevan.itineraria.sloways;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.mapbox.mapboxsdk.geometry.BoundingBox;

import it.drabevan.itineraria.sloways.data.LocalStorage;
import it.drabevan.libs.midahelpers.ConnectivityHelper;
import it.drabevan.libs.midahelpers.InitHelpers;
import it.drabevan.libs.midamapbox.MapBoxHelper;

import java.util.Collections;

public class MapDownloaderService extends Service {
		
	/**
	 * Process-wide marker of the running download: set when work starts, cleared when a result is
	 * posted or the service is destroyed, and also cleared by MainActivity when the service is not
	 * running.
	 */
	public static Intent currentIntent = null;
	
	private NotificationCompat.Builder notB;
	private NotificationManager notMG;
	private AsyncTask<Void, Integer, Boolean> asT;
	/**
	 * Taken from the clock so each download gets its own notification; the cast keeps only the low
	 * 32 bits.
	 */
	private int notiID;
	
	public static final String BUNDLE_ARGS = "it.drabevan.itineraria.sloways.MapDownloaderService.args";
	private Bundle args = null;
	
	@Override
	public void onCreate() {
		super.onCreate();	
		notMG = (NotificationManager) getSystemService( NOTIFICATION_SERVICE );		
	}
	
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	
	/**
	 * The keys written here are the ones onStartCommand and doInBackground read back; bbox goes in
	 * through putSerializable and comes out through get with a cast.
	 */
	public static Bundle forgeArguments(int minZoom, int maxZoom, BoundingBox bbox, String hash, String idx, 
			String mapId, String access_token){
		
		Bundle b = new Bundle();
			b.putInt( "minZoom", minZoom);
			b.putInt( "maxZoom", maxZoom);
			b.putSerializable( "bbox", bbox );
			b.putString( "mapId", mapId );
			b.putString( "mapAccessToken", access_token );
			b.putString( "hash", hash );
			b.putString( "idx", idx );			
			
		return b;
		
	}
	
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		
		// Args are taken from the first start command only; later commands to a live instance are
		// ignored. A first command that starts no work stops the service, so the next one gets a
		// new instance.
		if( args == null ){
		
			this.args = intent.getBundleExtra( BUNDLE_ARGS );
			
			if( LocalStorage.isMapOffline( this, 
										   this.args.getString( "hash" ), 
										   this.args.getString( "idx" ) ) == false  &&
			    currentIntent == null && 
				ConnectivityHelper.isDeviceOnline( this )  
			  ){
								
				currentIntent = intent;			
				startWork();
				
			} else stopSelf();
		}
		
		// Not sticky: if the process is killed the system does not recreate the service, so an
		// interrupted download is not resumed.
		return START_NOT_STICKY;
		
	}
	

	
	//if the connectivity is dropped stop the doInBackground() job
	private BroadcastReceiver connectivityUpdateReceiver = new BroadcastReceiver() {
		
		 // Cancelling makes the callback's isWorkCancelled return true and sends the task through
		 // onCancelled, which reports the download as failed.
		 public void onReceive( Context context, final Intent intent ) {
		        	//the sticky broadcast delivered at registration is ignored
		        	if( !isInitialStickyBroadcast() && !ConnectivityHelper.isDeviceOnline( context ) && asT != null )
		        		asT.cancel( true );
		    }
	  };
	
	

	private void startWork(){
		
		registerReceiver( connectivityUpdateReceiver, new IntentFilter( ConnectivityManager.CONNECTIVITY_ACTION ) );
						
				
		// Tapping the notification while the download runs opens the abort screen; pApp takes its
		// place once the download ends.
		PendingIntent pI =
			    PendingIntent.getActivity(
			            this,
			            0,
			            DownloaderAbortActivity.getCancelIntent( this, true ),
			            PendingIntent.FLAG_CANCEL_CURRENT
		    );
		
		
		PendingIntent pApp =
			    PendingIntent.getActivity(
			            this,
			            0,
			            new Intent( this, MainActivity.class ),
			            PendingIntent.FLAG_CANCEL_CURRENT
		    );		
		
		
		notiID = (int) System.currentTimeMillis();
		
		// The bar stays indeterminate until the first progress value arrives.
		notB = new NotificationCompat.Builder( MapDownloaderService.this )
	    					.setContentTitle( getString( R.string.app_name ) )
	    					.setSmallIcon( android.R.drawable.stat_sys_download )
	    					.setContentText( getString( R.string.map_download ) )
	    					.setContentIntent( pI )
	    					.setOngoing( true )
	    					.setProgress( 100, 0, true );
		
		notMG.notify( notiID, notB.build() );	
		
		
		//async task
		asT = new AsyncTask<Void, Integer, Boolean>(){
		
			@Override
			protected Boolean doInBackground(Void... params) {
				
				Boolean b = null;
				
				try {
					
					// This is the same file path MapHelper opens for the offline layer; any
					// exception leaves b null.
					b = MapBoxHelper.mapBoxToMBTiles(       MapDownloaderService.this,
													   		InitHelpers.getEXTDATAPATH( MapDownloaderService.this ) + 
													   				args.getString( "hash" ) + "_" +  
													   				args.getString( "idx" ) + ".mbtiles", 

													   		args.getString( "mapId" ),		
													   		args.getString( "mapAccessToken" ),
													   		4,
													   		args.getInt( "minZoom" ), 
													   		args.getInt( "maxZoom" ), 
													   		Collections.singletonList( (BoundingBox) args.get( "bbox" ) ),
													   		new MapBoxHelper.CustomDownloadCallback(){

																@Override
																public void workUpdate(int progress) {
														
																	publishProgress( progress );
																}


																@Override
																public boolean isWorkCancelled() {
																	return isCancelled();
																}
													   			
													   		}
										  );
				
				
				}catch (Exception e){ 
					e.printStackTrace();
				}
				
				
				return b;
			}
			
			protected void onProgressUpdate(Integer... values) {
				// Progress is drawn against a maximum of 100.
				notB.setProgress( 100, values[0], false );
		        notMG.notify( notiID, notB.build() ); 
			                 
		     }
			
			protected void onCancelled(Boolean result) {
				// A cancelled task, whether from lost connectivity or from onDestroy, is recorded
				// and shown as a failed download.
				this.onPostExecute( false );

			}
			
			protected void onPostExecute(Boolean result) {
				
				// A null result, which comes from an exception, only removes the notification and
				// leaves LocalStorage alone; currentIntent is then cleared by onDestroy after
				// stopSelf.
				if( result == null )
					notMG.cancel( notiID );				
				
				else{
					
					if( result == true ){
						
						LocalStorage.setMapOffline( args.getString( "hash" ), args.getString( "idx" ), true );
						
						notB.setContentText( getString(R.string.map_download_done) )
			    			.setSmallIcon( R.drawable.ic_not_done )
			    			.setProgress( 0, 0, false ) //disable progress
			    			.setContentIntent( pApp ) //open the app
			    			.setOngoing( false );
						
					}else{
						
						LocalStorage.setMapOffline( args.getString( "hash" ), args.getString( "idx" ), false );
						
						notB.setContentText( getString(R.string.map_download_failed) )
			    			.setSmallIcon( R.drawable.ic_not_failed )
			    			.setProgress( 0, 0, false ) //disable progress
			    			.setContentIntent( pApp ) //open the app
			    			.setOngoing( false );
			    			
					}
			    				    	
					// Frees the slot so another map can be downloaded.
					currentIntent = null;
					notMG.notify( notiID, notB.build() ); 
					
				}
					
					// Clearing asT keeps onDestroy from cancelling a task that has already
					// finished.
					asT = null;
					stopSelf();
    			
			}
			
			
		};
		
		
		asT.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
		
	}


	@Override
	public void onDestroy() {
		
		// Covers the service being stopped while the download is still running.
		if( asT != null ) asT.cancel( true );
		currentIntent = null;
		
		// The receiver is registered only by startWork, which also builds the notification.
		if( notB != null ) unregisterReceiver( connectivityUpdateReceiver );
		
		super.onDestroy();
	}
	
	
}
