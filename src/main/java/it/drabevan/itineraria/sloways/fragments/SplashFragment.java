/*
 * Shows a locale-specific splash image with the action bar hidden, then replaces itself with
 * HomeFragment. When the stored "initKML" version code equals the installed version code, it only
 * waits two seconds. Otherwise an AsyncTask shows a progress frame, removes trips with outdated
 * KML files, copies each bundled KML out of assets and saves it as a trip, records the version
 * code, and then switches to home.
 */
package it.drabevan.itineraria.sloways.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.itineraria.sloways.R;
import it.drabevan.itineraria.sloways.data.App;
import it.drabevan.itineraria.sloways.data.AppConfig;
import it.drabevan.itineraria.sloways.data.LocalStorage;
import it.drabevan.itineraria.sloways.data.model.MyTripItem;
import it.drabevan.libs.midahelpers.FragmentHelpers;
import it.drabevan.libs.midahelpers.InitHelpers;

public class SplashFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.splash_frag, container, false);
		return root;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((ActionBarActivity)getActivity()).getSupportActionBar().hide();

		// The locale is lowercased without an explicit Locale, which is what the DefaultLocale
		// suppression covers; a locale of "IT" loads splash_it.jpg.
		ImageLoader.getInstance().displayImage("assets://splash_"+App.actualLocale.toLowerCase()+".jpg", (ImageView)getView().findViewById(R.id.imgSplash));
        
        // The default of -1 never equals a real version code, so a fresh install or an upgrade
        // always takes the deploy branch.
        if(App.shPrefs.getInt("initKML", -1) == InitHelpers.getCurrentVersioneCode(getActivity()))
        	new Handler().postDelayed(new Runnable() {
 		      @Override
 		      public void run() {
				// This runs on the main thread after a fixed 2000 ms delay, purely to keep the
				// splash visible.
				FragmentHelpers.changeFragment(getFragmentManager(), new HomeFragment());
 		      }
           }, 2000);
        else { // first run of this app version: deploy the bundled KMLs
        	// Runs on the thread pool so it does not queue behind other AsyncTasks on the default
        	// serial executor. The application context stays valid if the activity goes meanwhile.
        	final Context ctx = getActivity().getApplicationContext();
        	new AsyncTask<Void, Void, Void>() {
        		@Override
        		protected void onPreExecute() {
        			getView().findViewById(R.id.framePrg).setVisibility(View.VISIBLE);
        		}
        		
				@Override
				protected Void doInBackground(Void... params) {
					// Trips whose KML is flagged as old are removed before the bundled files are
					// deployed.
					for(MyTripItem trip : LocalStorage.getMyTrips())
						if(AppConfig.isOldKMLs(trip.kmlFile)) 
							LocalStorage.removeTrip(ctx, trip);
					
					for(String kmlPath : AppConfig.INCLUDED_KMLs()) {
						InitHelpers.deployFilefromAsset(ctx, App.shPrefs, AppConfig.ASSETS_KML_PATH, "", kmlPath);
						LocalStorage.saveTrip(ctx, kmlPath);
					}
					
					// The version is stored only after every file has been deployed, so a deploy
					// that is interrupted runs again on the next launch; commit() writes
					// synchronously, which is acceptable here off the UI thread.
					App.shPrefs.edit().putInt("initKML", InitHelpers.getCurrentVersioneCode(ctx)).commit();
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// onPostExecute runs on the UI thread, so the fragment switch happens only
					// after the background work is finished.
					FragmentHelpers.changeFragment(getFragmentManager(), new HomeFragment());
				}
        	}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
	}
}
