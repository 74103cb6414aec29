/*
 * Shows one stage of a trip in two tabs: a map with the stage's track and points of interest, and
 * a sheet with its text and a tappable POI list. onCreate reads "hash", "item" and "pois" from the
 * arguments, and onCreateView builds the map through initMap. onActivityCreated then fills the
 * text and POI rows and re-applies selectedTab. mapListener.populateMap supplies the map with the
 * track line, start and end markers and clustered POI markers. A POI row or map bubble opens
 * POIDettFragment for that POI, while onResume and onPause pass lifecycle events on to the map
 * view.
 */
package it.drabevan.itineraria.sloways.fragments.my;

import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.views.InfoWindow;

import it.drabevan.itineraria.sloways.R;
import it.drabevan.itineraria.sloways.components.MapHelper;
import it.drabevan.itineraria.sloways.components.MidaMapView;
import it.drabevan.itineraria.sloways.data.AlertSMSHelper;
import it.drabevan.itineraria.sloways.data.App;
import it.drabevan.itineraria.sloways.data.AppConfig;
import it.drabevan.itineraria.sloways.data.model.MyPOIItem;
import it.drabevan.itineraria.sloways.data.model.MyTappaItem;
import it.drabevan.libs.midahelpers.ABSHelper;
import it.drabevan.libs.midahelpers.FragmentHelpers;
import it.drabevan.libs.midamapbox.cluster.GridMarkerClusterer;
import it.drabevan.libs.midamapbox.cluster.MidaMapGridCluster;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Fragment with stage detail
 */
public class TappaDettFragment extends Fragment {

    // DATA
    private String hash;
    /**
     * item.line must hold at least one point: initMap reads its first point, and populateMap reads
     * both the first and the last.
     */
    private MyTappaItem item;
    /**
     * pois is iterated with no null check in onActivityCreated and populateMap, so the argument
     * must be present; an empty list just yields no rows and no POI markers.
     */
    private List<MyPOIItem> pois;

    // CONSTRUCTOR & PERSISTENCE

    /**
     * On create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for the alert menu item to be added and its clicks delivered.
        setHasOptionsMenu(true);

        // hash and item.idx travel together into MidaMapView and MapHelper.showChangeMap.
        hash = getArguments().getString("hash");
        item = (MyTappaItem)getArguments().get("item");
        // Unchecked cast; a non-list object under "pois" throws ClassCastException here.
        pois = (List<MyPOIItem>)getArguments().get("pois");
    }

    /**
     * On create view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View root = inflater.inflate(R.layout.mytripdetail_frag, container, false);

        // Both tab buttons share tabListener, which passes the clicked view's own id to changeTab.
        for (int iR : new int[]{R.id.btTabMappa, R.id.btTabScheda}){
            root.findViewById(iR).setOnClickListener(tabListener);
        }

        // The map is built here, so mapV is set before onActivityCreated and onResume use it.
        initMap(root);

        return root;
    }

    // UI

    // Selected tab
    private int selectedTab = R.id.btTabMappa;

    /**
     * Change tab
     */
    private void changeTab(int selected){
        // Save status
        selectedTab = selected;

        // Toggle tabs
        if (getView() != null) {
            // selectedTab is stored even when there is no view yet, and onActivityCreated
            // re-applies it. For example, with btTabScheda only that button is selected, frameMap
            // turns INVISIBLE and framePOIs VISIBLE.
            for (int iR : new int[]{R.id.btTabMappa, R.id.btTabScheda}) {
                getView().findViewById(iR).setSelected(iR == selected);
            }

            // Toggle frames
            getView().findViewById(R.id.frameMap).setVisibility(R.id.btTabMappa == selected ? View.VISIBLE : View.INVISIBLE);
            // INVISIBLE rather than GONE keeps both frames laid out, so the hidden map keeps its
            // size.
            getView().findViewById(R.id.framePOIs).setVisibility(R.id.btTabScheda == selected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    // LISTENERS

    // Tabs
    private View.OnClickListener tabListener = new View.OnClickListener() {
        // Any view given this listener selects the tab matching its own id, so only the two tab
        // buttons use it.
        @Override
        public void onClick(View v) {
            // Change tab
            changeTab(v.getId());
        }
    };

    // POIs list
    private View.OnClickListener poiListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the MyPOIItem set on the row in onActivityCreated; it is cast to
            // Serializable only to fit the Bundle.
            Serializable item = (Serializable)v.getTag();

            Fragment frg = new POIDettFragment();

            Bundle b = new Bundle();
            b.putSerializable("item", item);
            frg.setArguments(b);

            FragmentHelpers.changeFragmentWithBack(getFragmentManager(), frg);
        }
    };

    // LIFECYCLE

    /**
     * Activity created
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The action bar shows the stage title, the same text written into txtTitle below.
        ABSHelper.setTitleWithFont(((ActionBarActivity)getActivity()).getSupportActionBar(), Typeface.create(App.fontRobotoLight, Typeface.BOLD), item.title);

        ((TextView)getView().findViewById(R.id.txtTitle)).setText(item.title);
        ((TextView)getView().findViewById(R.id.txtTitle)).setTypeface(App.fontBebas, Typeface.BOLD);

        ((TextView)getView().findViewById(R.id.txtText)).setText(Html.fromHtml(item.text));
        ((TextView)getView().findViewById(R.id.txtText)).setMovementMethod(new LinkMovementMethod());
        ((TextView)getView().findViewById(R.id.txtText)).setTypeface(App.fontRalewayRegular);

        // Add POIs
        LinearLayout llPOIs = (LinearLayout)getView().findViewById(R.id.llPOIs);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Clears any rows already in the container, so the list holds exactly one row per POI.
        llPOIs.removeAllViews();
        for (MyPOIItem poi : pois){
            // Inflate row
            View tmp = inflater.inflate(R.layout.mytripdetail_item, llPOIs, false);
            ((TextView)tmp.findViewById(R.id.txtTitle)).setText(poi.title);
            ((TextView)tmp.findViewById(R.id.txtTitle)).setTypeface(App.fontBebas, Typeface.BOLD);
            ((ImageView)tmp.findViewById(R.id.imgMain)).setImageResource(AppConfig.getPOIIconForStyle(poi.type));
            // The tag carries the POI to poiListener, which sends it to POIDettFragment.
            tmp.setTag(poi);
            tmp.setOnClickListener(poiListener);

            llPOIs.addView(tmp);
        }

        // Refresh tab
        changeTab(selectedTab);
    }

    // MAP

    /**
     * Map listener
     */
    protected MidaMapView.MidaMapListener mapListener = new MidaMapView.MidaMapListener() {
        // Map callbacks may arrive after the fragment is detached; the checks stop getActivity()
        // from being dereferenced when null.
        public void toggleProgress(boolean show) {
            if (mapV != null && getActivity() != null){
                ((ActionBarActivity)getActivity()).setSupportProgressBarIndeterminateVisibility(show);
            }
        }

        /**
         * Populate map
         */
        public Pair<List<Overlay>, List<LatLng>> populateMap(MidaMapView mapV) {
            // area gathers every track point and is returned as the pair's second element,
            // alongside the overlays.
            List<LatLng> area = new ArrayList<>();
            List<Overlay> ovls = new ArrayList<>();

            // Path
            PathOverlay pth = new PathOverlay(getResources().getColor(R.color.arancio), getResources().getDimensionPixelSize(R.dimen.trackWidth));
            // MapHelper adjusts the path's Paint before any points are added.
            MapHelper.setPathPaint(pth.getPaint());
            pth.addPoints(item.line);
            area.addAll(item.line);
            ovls.add(pth);

            // Only the start and end markers go in this overlay; POI markers go into the
            // clusterer.
            List<Marker> trackMrks = new ArrayList<>();

            // START
            Marker m = new Marker(mapV, "", "", item.line.get(0));
            // Start marker at the first track point; the (0.5, 1.0) anchor puts the icon's bottom
            // centre on the coordinate.
            m.setMarker(mapV.getResources().getDrawable(R.drawable.ic_inizioitinerario));
            m.setAnchor(new PointF(0.5f, 1.0f));
            m.addTo(mapV);
            trackMrks.add(m);

            // END
            Marker m1 = new Marker(mapV, "", "", item.line.get(item.line.size()-1));
            // End marker at the last point; with a one-point line it sits on the start marker.
            m1.setMarker(mapV.getResources().getDrawable(R.drawable.ic_fineitinerario));
            m1.setAnchor(new PointF(0.5f, 1.0f));
            m1.addTo(mapV);
            trackMrks.add(m1);

            // Overlay
            ItemizedIconOverlay ovlPath = new ItemizedIconOverlay(getActivity(), trackMrks, null);
            // Track markers are added both to the map and to this overlay, which joins the
            // returned list after the path.
            ovls.add(ovlPath);

            // Click listener for bubble
            InfoWindow clusterBubble = mapV.generateMultiBubble(new MidaMapView.BubbleCallback(){
                // arg0 is cast to Serializable and passed on as POIDettFragment's "item", which
                // that fragment reads as a MyPOIItem.
                @Override
                public void onClick(View v, Object arg0) {
                    Fragment frg = new POIDettFragment();

                    Bundle b = new Bundle();
                    b.putSerializable("item", (Serializable)arg0);
                    frg.setArguments(b);

                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), frg);
                }
            });

            // Cluster for POI markers
            GridMarkerClusterer grd = new MidaMapGridCluster(mapV.getContext(), new PointF(0.5f, 0.35f), new PointF(0.5f, 0f), R.drawable.marker_cluster, R.dimen.map_cluster_grid, MidaMapGridCluster.forgeTextPaint(mapV.getResources(), R.color.marrone, R.dimen.cluster_text, App.fontRalewayRegular), clusterBubble);

            // Click listener for bubble
            InfoWindow bubble = mapV.generateBubble(new MidaMapView.BubbleCallback(){
                // Single-marker bubble: arg0 is the object set by setRelatedObject, which is the
                // POI.
                @Override
                public void onClick(View v, Object arg0) {
                    Fragment frg = new POIDettFragment();

                    Bundle b = new Bundle();
                    b.putSerializable("item", (Serializable)arg0);
                    frg.setArguments(b);

                    FragmentHelpers.changeFragmentWithBack(getFragmentManager(), frg);
                }
            });

            // Add all
            for (MyPOIItem poi : pois){
                // The snippet is the POI's HTML converted to plain text and cut by
                // StringUtils.abbreviate to at most 80 characters; a 100-character text becomes
                // its first 77 characters plus "...".
                Marker m2 = new Marker(mapV, poi.title, StringUtils.abbreviate(Html.fromHtml(poi.text).toString(), 80), poi.gps);
                m2.setMarker(mapV.getResources().getDrawable(AppConfig.getMapMarkerForStyle(poi.type)));
                m2.setAnchor(new PointF(0.5f, 1.0f));
                m2.setToolTip(bubble);
                // The POI stored here is the object the bubble callback later receives as arg0.
                m2.setRelatedObject(poi);
                m2.addTo(mapV);
                // Each marker goes both onto the map and into the grid clusterer, which groups
                // nearby markers under the cluster icon.
                grd.addItem(m2);
            }
            // The clusterer is added last, after the path and track-marker overlays.
            ovls.add(grd);

            return new Pair<List<Overlay>, List<LatLng>>(ovls, area);
        }

        @Override
        public Pair<LatLng, Float> getLastCenter() {
            // Always null; this fragment stores no previous center or zoom for the map.
            return null;
        }

        @Override
        public boolean isMiniMap() {
            // Full map, not a mini map, so onMiniMapTouch below has nothing to do.
            return false;
        }

        @Override
        public void onMiniMapTouch() {
            // Nothing to do
        }
    };

    // Map instance
    private MidaMapView mapV;

    /**
     * Init map
     */
    protected void initMap(View root){
        // Create map
        mapV = new MidaMapView(getActivity(), mapListener, hash, item.idx, item.line.get(0));
        ((ViewGroup)root.findViewById(R.id.mapFrame)).addView(mapV);

        // Add listeners for buttons
        root.findViewById(R.id.btCenterContent).setOnClickListener(btListener);
        // All five map buttons share btListener, which branches on the clicked view's id.
        root.findViewById(R.id.btCenterLocation).setOnClickListener(btListener);
        root.findViewById(R.id.btMapLayers).setOnClickListener(btListener);
        root.findViewById(R.id.btZoomIn).setOnClickListener(btListener);
        root.findViewById(R.id.btZoomOut).setOnClickListener(btListener);
    }

    /** MAP BUTTONS */

    protected View.OnClickListener btListener = new View.OnClickListener() {
        // Ids not listed below are ignored.
        @Override
        public void onClick(View v) {
            // Center content
            if (v.getId() == R.id.btCenterContent){
                mapV.centerContent();
            }
            // Center location
            else if (v.getId() == R.id.btCenterLocation){
                mapV.gotoLocation();
            }
            // Map layers
            else if (v.getId() == R.id.btMapLayers){
                // The layer chooser receives the same hash and item.idx that the map view was
                // created with.
                MapHelper.showChangeMap(getActivity(), mapV, hash, item.idx);
            }
            // Zoom in
            else if (v.getId() == R.id.btZoomIn){
                mapV.zoomIn();
            }
            // Zoom out
            else if (v.getId() == R.id.btZoomOut){
                mapV.zoomOut();
            }
        }
    };

    /** OPTIONS MENU */

    /**
     * On create options menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the alert item; setHasOptionsMenu in onCreate is what makes this method run.
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.alert, menu);
    }

    /**
     * On click options menu
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // true marks the click as handled; any other id goes to the superclass.
        boolean res = true;

        switch(item.getItemId()){
            // onPause calls AlertSMSHelper.stopAlert, matching this start when the screen is left.
            case R.id.mnAlert:
                // Show activity alert
                AlertSMSHelper.startAlert(getActivity());
                break;
            default:
                res = super.onOptionsItemSelected(item);
        }

        return res;
    }

    /**
     * On resume
     */
    @Override
    public void onResume() {
        super.onResume();

        // The map resumes, refreshes and re-centres on its content each time the fragment returns.
        if (mapV != null) {
            mapV.onResume();
            mapV.refreshMap();
            mapV.centerContent();
        }
    }

    /**
     * On pause
     */
    @Override
    public void onPause() {
        super.onPause();

        // stopAlert runs on every pause, whether or not an alert was started.
        AlertSMSHelper.stopAlert();
        // Hides the action bar spinner that toggleProgress may have left visible.
        if (getActivity() != null) {
            ((ActionBarActivity) getActivity()).setSupportProgressBarIndeterminateVisibility(false);
        }

        if (mapV != null) {
            // Forwards the pause to the map view when it exists.
            mapV.onPause();
        }
    }
}
