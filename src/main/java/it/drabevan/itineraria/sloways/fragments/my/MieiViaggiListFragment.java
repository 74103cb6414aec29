/*
 * Lists the trips stored on the device and lets the user add one by download. refreshList loads
 * the trips off the UI thread through LocalStorage.getMyTrips, hiding the list behind a progress
 * bar until createAdapter binds the result. Tapping a row opens a TappeListFragment with that
 * MyTripItem as its "item" argument. The options menu starts a QR scan. downloadTrip takes a URL
 * from its caller, runs LocalStorage.startDownloadKML under a progress dialog, and on success runs
 * refreshList again so the new trip appears.
 */
package it.drabevan.itineraria.sloways.fragments.my;

import android.app.ProgressDialog;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;

import it.drabevan.itineraria.sloways.R;
import it.drabevan.itineraria.sloways.data.App;
import it.drabevan.itineraria.sloways.data.LocalStorage;
import it.drabevan.itineraria.sloways.data.model.MyTripItem;
import it.drabevan.libs.midahelpers.ABSHelper;
import it.drabevan.libs.midahelpers.FragmentHelpers;

import java.util.List;

/**
 * List of cached trips
 *
 */
public class MieiViaggiListFragment extends Fragment {

    // CONSTRUCTOR & PERSISTENCE

    /**
     * On create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without setHasOptionsMenu(true) the framework never calls onCreateOptionsMenu or
        // onOptionsItemSelected here, so the QR menu item would not show.
        setHasOptionsMenu(true);
    }

    /**
     * On create view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would attach it twice.
        View root = inflater.inflate(R.layout.mytriplist_frag, container, false);

        ((ListView)root.findViewById(R.id.lvMytrip)).setOnItemClickListener(itemListener);

        return root;
    }

    // LISTENERS

    private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener(){
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The cast holds because the only adapter set on this list comes from createAdapter,
            // which holds MyTripItem objects. The item travels through the Bundle as Serializable,
            // so MyTripItem must be serializable.
            MyTripItem item = (MyTripItem)parent.getItemAtPosition(position);

            Fragment frg = new TappeListFragment();

            Bundle b = new Bundle();
            b.putSerializable("item", item);
            frg.setArguments(b);

            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), frg);
        }
    };

    // ADAPTERS

    /**
     * Build adapter for list
     */
    private ArrayAdapter<MyTripItem> createAdapter(List<MyTripItem> items){
        // Passing R.id.txtTitle as the text view id lets super.getView inflate or recycle the row
        // and write item.toString() there; that text is then replaced with item.title.
        return new ArrayAdapter<MyTripItem>(getActivity(), R.layout.mytriplist_item, R.id.txtTitle, items){
            public View getView(int position, View convertView, ViewGroup parent) {
                View root = super.getView(position, convertView, parent);

                // The same row view is reused for other positions, so every field is set on each
                // call rather than only on first inflation.
                MyTripItem item = getItem(position);

                ((TextView) root.findViewById(R.id.txtTopLeft)).setText(getString(R.string.trip_added_on, item.getAddedCalendar()));
                ((TextView) root.findViewById(R.id.txtTopLeft)).setTypeface(App.fontRobotoLight, Typeface.BOLD);

                ((TextView) root.findViewById(R.id.txtTitle)).setText(item.title);

                ((TextView) root.findViewById(R.id.txtTappeNum)).setText(getString(R.string.trip_tappe_num, item.tappeNum));
                ((TextView) root.findViewById(R.id.txtTappeNum)).setTypeface(App.fontBebas);

                return root;
            }
        };
    }

    // LIFECYCLE

    /**
     * Activity created
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The action bar is reached through the activity, so this runs once the activity exists;
        // the cast requires the host to be an ActionBarActivity.
        ABSHelper.setTitleWithFont(((ActionBarActivity)getActivity()).getSupportActionBar(), Typeface.create(App.fontRobotoLight, Typeface.BOLD), getString(R.string.itinerari_title));

        // refreshList touches getView() in onPreExecute on the UI thread, so it must run after
        // onCreateView has returned a view, as it does here.
        refreshList();
    }

    /** UI */

    /**
     * Refresh list of trips
     */
    private void refreshList(){
        (new AsyncTask<Void, Void, List<MyTripItem>>() {
            /**
             * Pre
             */
            @Override
            protected void onPreExecute() {
                // Show progress
                getView().findViewById(R.id.lvMytrip).setVisibility(View.INVISIBLE);
                // INVISIBLE keeps the list's space in the layout while the progress bar shows in
                // its place.
                getView().findViewById(R.id.prgBar).setVisibility(View.VISIBLE);
            }

            /**
             * Load from cache
             */
            @Override
            protected List<MyTripItem> doInBackground(Void... params) {
                // Runs on a pool thread; THREAD_POOL_EXECUTOR lets this load run alongside a
                // download task instead of queuing behind it.
                return LocalStorage.getMyTrips();
            }

            /**
             * Populate list
             */
            @Override
            protected void onPostExecute(List<MyTripItem> result) {
                // If the user left the screen during the load there is no view, and the result is
                // dropped. A null result leaves the current adapter in place but still hides the
                // progress bar.
                if (getView() != null) {
                    // Populate list
                    if (result != null) {
                        ((ListView) getView().findViewById(R.id.lvMytrip)).setAdapter(createAdapter(result));
                    }

                    // Hide progress
                    getView().findViewById(R.id.prgBar).setVisibility(View.GONE);
                    getView().findViewById(R.id.lvMytrip).setVisibility(View.VISIBLE);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Options menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflates the QR item into the activity's menu; its click reaches onOptionsItemSelected.
        inflater.inflate(R.menu.mytrip_list, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Selected item from menu
     */
    public boolean onOptionsItemSelected(MenuItem item){
        // true marks the click as handled; any id other than mnAddQR goes to the superclass, which
        // decides instead.
        boolean res = true;

        switch(item.getItemId()){
            case R.id.mnAddQR:
                launchQR();
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    /**
     * Download trip
     */
    public void downloadTrip(final String url){
        new AsyncTask<Void, Void, Boolean>(){
            private ProgressDialog dia;

            @Override
            protected void onPreExecute(){
                // The dialog takes the activity as its context, so getActivity() must be non-null
                // when downloadTrip is called; the same context later serves the background call
                // and the toasts.
                dia = new ProgressDialog(getActivity());
                dia.setMessage(getString(R.string.trip_downloading));
                dia.setIndeterminate(true);
                dia.show();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // url is handed to LocalStorage unchanged. Any check on it happens there. The
                // dialog's context stays set if the user leaves the list meanwhile.
                return LocalStorage.startDownloadKML(dia.getContext(), url);
            }

            @Override
            protected void onPostExecute(Boolean res){
                // On success the list is reloaded so the new trip shows up, unless the user has
                // left the list: its next view loads it anyway. The toasts use the dialog's
                // context, as the fragment may be detached by now. The dialog is dismissed on both
                // paths.
                if (res){
                    // Refresh list
                    if (getView() != null) refreshList();

                    // A success toast is shown whether or not the list was reloaded.
                    Toast.makeText(dia.getContext(), R.string.trip_saved, Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(dia.getContext(), R.string.trip_error, Toast.LENGTH_SHORT).show();
                }

                // Hide progress
                dia.dismiss();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Lauch activity for QR code capture
     */
    private void launchQR(){
        // ZXing's IntentIntegrator launches the scanner app for QR codes only; the scan result
        // comes back to the host activity rather than to this method.
        IntentIntegrator iQR = new IntentIntegrator(getActivity());
        iQR.setTitle(getString(R.string.trip_qr_message));
        iQR.initiateScan(IntentIntegrator.QR_CODE_TYPES);
    }
}
