/*
 * Shows the stages of one saved trip and lets the user open a stage, download its offline map or
 * remove the whole trip. The trip comes from the "item" argument in onCreate. onActivityCreated
 * then parses the trip's KML in an AsyncTask, or reuses the result already held in parsed, and
 * initUI turns it into one row per stage. Both click listeners read the stage stored in the tapped
 * view's tag. Both also need item and parsed to be set. The options menu adds a remove action that
 * asks for confirmation, deletes the trip and navigates back.
 */
package it.drabevan.itineraria.sloways.fragments.my;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.drabevan.itineraria.sloways.R;
import it.drabevan.itineraria.sloways.components.MapHelper;
import it.drabevan.itineraria.sloways.data.App;
import it.drabevan.itineraria.sloways.data.LocalStorage;
import it.drabevan.itineraria.sloways.data.model.MyKMLParsed;
import it.drabevan.itineraria.sloways.data.model.MyTappaItem;
import it.drabevan.itineraria.sloways.data.model.MyTripItem;
import it.drabevan.libs.midahelpers.ABSHelper;
import it.drabevan.libs.midahelpers.FragmentHelpers;

import java.io.Serializable;

public class TappeListFragment extends Fragment{
	
	/**
	 * Null until the background parse finishes. The fragment instance survives while its view is
	 * destroyed on the back stack, so a later onActivityCreated finds it set and skips the reload.
	 */
	private MyKMLParsed parsed;
	private MyTripItem item;
	
	/**
	 * Kept so that onDestroyView can cancel a parse that is still running.
	 */
	private AsyncTask<Void, Void, Void> loadTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu to be called and contribute the remove entry.
        this.setHasOptionsMenu(true);

        // The arguments must carry the trip under "item". Its title, kmlFile and hash are read
        // later by the UI, the loader and both listeners.
        item = (MyTripItem) getArguments().get("item");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.mytrip_tappelist_frag, container, false);

        return root;
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        ABSHelper.setTitleWithFont(((ActionBarActivity)getActivity()).getSupportActionBar(),
                Typeface.create(App.fontRobotoLight,Typeface.BOLD), item.title);
        
        // Only the first view of this instance pays for parsing. A recreated view is filled at
        // once from the cached result.
        if (parsed==null){
        	loadTask = new AsyncTask<Void, Void, Void>() {
        		
        		@Override
        		protected void onPreExecute() {
        			// onPreExecute runs on the UI thread before the parse starts. The view exists
        			// here because onCreateView has already run.
        			getView().findViewById(R.id.content).setVisibility(View.INVISIBLE);
        			getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
        		}
        		
				@Override
				protected Void doInBackground(Void... params) {
					// Runs off the UI thread. It writes the shared field that onPostExecute and
					// the listeners read later.
					parsed = LocalStorage.parseKML(getActivity(), item.kmlFile);
					
					return null;
				}
				
				@Override
	            protected void onPostExecute(Void result) {
					// The user may have left while parsing. In that case there is no view to fill,
					// and parsed stays set for the next view.
					if (getView()!=null){
						initUI();
						
						// The progress bar is swapped for the content only after the rows are
						// built, so a half-filled list is never shown.
						getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
						getView().findViewById(R.id.content).setVisibility(View.VISIBLE);
					}
	            }
			};
			
			loadTask.execute();
		}else{
			initUI();
			
			getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
			getView().findViewById(R.id.content).setVisibility(View.VISIBLE);
		}
	}
    
    @Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Cancelled only with its view, so a pause alone leaves the load to finish. After cancel,
		// onPostExecute is not called and the next view loads again; parsed can still be set if
		// parsing finishes anyway.
		if (loadTask!=null){
			loadTask.cancel(true);
			loadTask = null;
		}
	}
    
    /**
     * Requires both parsed and the view. It fills the header from the parsed title and HTML text,
     * then adds one clickable row per stage in parsed.tappe order.
     */
    private void initUI(){
    	((TextView)getView().findViewById(R.id.txtTitle)).setText(parsed.title);
    	((TextView)getView().findViewById(R.id.txtTitle)).setTypeface(App.fontBebas, Typeface.BOLD);
    	((TextView)getView().findViewById(R.id.txtText)).setText(Html.fromHtml(parsed.text));
    	((TextView)getView().findViewById(R.id.txtText)).setMovementMethod(new LinkMovementMethod());
    	((TextView)getView().findViewById(R.id.txtText)).setTypeface(App.fontRalewayRegular);
    	
    	LinearLayout llTappe = (LinearLayout)getView().findViewById(R.id.llTappe);
    	// Clearing first means that calling this again does not duplicate the rows.
    	llTappe.removeAllViews();
    	
    	LayoutInflater inflater = LayoutInflater.from(getActivity());
    	for (MyTappaItem tappa : parsed.tappe){
    		// Inflated unattached so it can be tagged before addView. The separator below uses
    		// attachToRoot true and adds itself, so every row, including the last, is followed by
    		// one.
    		View itemView = inflater.inflate(R.layout.mytrip_tappelist_item, llTappe, false);
    		
    		((TextView)itemView.findViewById(R.id.txtTitle)).setText(tappa.title);
    		((TextView)itemView.findViewById(R.id.txtTitle)).setTypeface(App.fontBebas);
    		
    		// The icon is enabled only while the map for this trip hash and stage index is not
    		// stored offline.
    		itemView.findViewById(R.id.imgMapOffline).setEnabled(
    				!LocalStorage.isMapOffline(getActivity(), item.hash, tappa.idx));
    		itemView.findViewById(R.id.imgMapOffline).setOnClickListener(mapListener);
    		// Gives the shared mapListener the stage of the icon that was tapped.
    		itemView.findViewById(R.id.imgMapOffline).setTag(tappa);
    		
    		itemView.setTag(tappa);
    		itemView.setOnClickListener(itemListener);
    		
			llTappe.addView(itemView);
			inflater.inflate(R.layout.mytrip_tappelist_sep, llTappe, true);
    	}
    }
    
    /**
     * Offers the map download for the stage's bounding box enlarged by a factor of 1.25, so the
     * map covers some margin around the route.
     */
    private OnClickListener mapListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			MyTappaItem tappa = (MyTappaItem)v.getTag();
			LocalStorage.startMapDownloadDialog(getActivity(), item.hash
					, tappa.idx, MapHelper.increaseByScale(tappa.getBBox(), 1.25f));
		}
	};
    
    /**
     * Opens the stage detail on the back stack, so Back returns to this list. It passes the POIs
     * lying inside the stage box scaled by 1.5. The cast requires the returned list to be
     * Serializable at runtime.
     */
    private OnClickListener itemListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			MyTappaItem tappa = (MyTappaItem)v.getTag();
			
			Fragment fragment = new TappaDettFragment();
	        Bundle args = new Bundle();
	        args.putString("hash", item.hash);
	        args.putSerializable("item", tappa);
	        args.putSerializable("pois", (Serializable) MyTappaItem.getPOIsInArea(
	        		parsed.pois, MapHelper.increaseByScale(tappa.getBBox(), 1.5f)));
	        fragment.setArguments(args);
	        
	        FragmentHelpers.changeFragmentWithBack(
					getFragmentManager(), fragment);
		}
	};

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.mytrip_dett, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // This parameter hides the field item, which is why the dialog below uses
        // TappeListFragment.this.item.
        switch (item.getItemId()) {
            case R.id.mnRemove:
                new AlertDialog.Builder(getActivity())
                        .setMessage(getString(R.string.trip_remove_alert))
                        .setNegativeButton(android.R.string.no, null)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                LocalStorage.removeTrip(getActivity(), TappeListFragment.this.item);
                                // After the trip is deleted this screen has nothing left to show,
                                // so it goes back.
                                getActivity().onBackPressed();
                            }
                        }).create().show();
                // Returns true as soon as the dialog is shown. Removal happens later, only if the
                // user confirms.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
