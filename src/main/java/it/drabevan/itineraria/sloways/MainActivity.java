/*
 * Hosts the app's fragments in one placeholder, starting with a splash fragment, and keeps the
 * action bar's up icon in step with the fragment back stack. Up pops the back stack. A QR scan
 * result caught in onActivityResult is held in urlTrip until onResume finds MieiViaggiListFragment
 * on screen and passes it to that fragment's downloadTrip. At creation the activity also clears
 * MapDownloaderService.currentIntent when that service is not running.
 */
package it.drabevan.itineraria.sloways;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.Window;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import it.drabevan.itineraria.sloways.fragments.SplashFragment;
import it.drabevan.itineraria.sloways.fragments.my.MieiViaggiListFragment;
import it.drabevan.libs.midahelpers.FragmentHelpers;
import it.drabevan.libs.midahelpers.IntentHelper;

public class MainActivity extends ActionBarActivity  {

    /**
     * Scanned content waiting to be delivered; it stays set across resumes until the trips list
     * fragment is the one displayed.
     */
    private String urlTrip = null;
    private FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {

		@Override
		public void onBackStackChanged() {

			// Launcher icon at the root, back arrow as soon as any fragment is on the back stack.
			getSupportActionBar().setHomeAsUpIndicator( getSupportFragmentManager().getBackStackEntryCount() == 0 ? R.drawable.ic_launcher : R.drawable.ic_back );

		}
	};


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        supportRequestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setSupportProgressBarIndeterminateVisibility(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportFragmentManager().addOnBackStackChangedListener( this.backStackListener );
        // Called once by hand so the icon is right before the first back stack change happens.
        backStackListener.onBackStackChanged();

        checkServices();

        setContentView(R.layout.main_activity);
        
        FragmentHelpers.changeFragment(getSupportFragmentManager(), new SplashFragment());
        
    }


    
    private void checkServices(){
    	
    	// MapDownloaderService starts a download only while currentIntent is null, so a value left
    	// over from a service that is no longer running would block every new download.
    	if( ! IntentHelper.isMyServiceRunning( this, MapDownloaderService.class ) ) MapDownloaderService.currentIntent = null;
    	
    }
    


	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
    		case android.R.id.home:
    			// At the root the tap is still consumed but does nothing.
    			if( getSupportFragmentManager().getBackStackEntryCount() > 0 )
    				onBackPressed();
    			return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
    
    
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // parseActivityResult returns null for results that did not come from the scanner, so any
        // pending urlTrip is left untouched.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult( requestCode, resultCode, intent );
		if (scanningResult != null) {
		    urlTrip = scanningResult.getContents();
		}
    	super.onActivityResult( requestCode, resultCode, intent );
	}


	@Override
	protected void onResume() {


        super.onResume();

        //custom data from qr code scan
        if( urlTrip != null && getSupportFragmentManager().findFragmentById( R.id.fragmentPlaceholder )  instanceof MieiViaggiListFragment ) {
            ( (MieiViaggiListFragment) getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder) ).downloadTrip(urlTrip);
            // Cleared so the same trip is not downloaded again on the next resume.
            urlTrip = null;
        }

	}
    
    
}
