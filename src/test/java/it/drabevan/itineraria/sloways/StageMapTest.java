/*
 * Robolectric tests of a stage's detail page, reached from home through my trips to the second
 * stage of the bundled trip. openStageTwo and awaitMap leave the MidaMapView in the map field once
 * it has a width, and later steps read projection, zoom and bounds from it. tap() draws a frame
 * and then sends a down and an up event at the pixel of a coordinate, returning the tooltip that
 * opened. That is how POI clustering and bubbles are checked. Zoom and layer changes go through
 * the page's buttons and the layers dialog.
 */
package it.drabevan.itineraria.sloways;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedIconOverlay;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.overlay.PathOverlay;
import com.mapbox.mapboxsdk.views.InfoWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import it.drabevan.itineraria.sloways.components.MidaMapView;
import it.drabevan.itineraria.sloways.data.LocalStorage;
import it.drabevan.itineraria.sloways.data.model.MyTappaItem;
import it.drabevan.itineraria.sloways.fragments.my.POIDettFragment;
import it.drabevan.itineraria.sloways.fragments.my.TappaDettFragment;
import it.drabevan.libs.midahelpers.InitHelpers;
import it.drabevan.libs.midamapbox.cluster.GridMarkerClusterer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A stage's page from the app's start: map, clustered POI markers, bubbles, map buttons. */
@RunWith(RobolectricTestRunner.class)
public class StageMapTest {

    /**
     * The tests tap INN and CASTLE expecting the named POIs, and START and END are checked against
     * the fitted map edges, so these values must match the bundled trip's data.
     */
    static final LatLng START = new LatLng(45.51, 11.52), END = new LatLng(45.52, 11.54),
            INN = new LatLng(45.5098, 11.5195), CASTLE = new LatLng(45.5198, 11.5395);

    MainActivity a;
    MidaMapView map;

    Object current() {
        // The fragment in the main placeholder, used to wait for page changes.
        return a.getSupportFragmentManager().findFragmentById(R.id.fragmentPlaceholder);
    }

    /** Home, my trips, the bundled trip, its second stage; waits for the laid out map. */
    void openStageTwo() {
        a = TestUtils.start();
        a.findViewById(R.id.btMyTrip).performClick();
        TestUtils.idleUntil(() -> a.findViewById(R.id.lvMytrip) != null && ((ListView) a.findViewById(R.id.lvMytrip)).getCount() > 0);
        ((ListView) a.findViewById(R.id.lvMytrip)).performItemClick(null, 0, 0);
        // Stage two's row is child 2, so at least three children must exist before the click.
        TestUtils.idleUntil(() -> a.findViewById(R.id.llTappe) != null && ((ViewGroup) a.findViewById(R.id.llTappe)).getChildCount() > 2);
        ((ViewGroup) a.findViewById(R.id.llTappe)).getChildAt(2).performClick();
        awaitMap();
    }

    void awaitMap() {
        TestUtils.idleUntil(() -> current() instanceof TappaDettFragment && a.findViewById(R.id.mapFrame) != null);
        map = (MidaMapView) ((ViewGroup) a.findViewById(R.id.mapFrame)).getChildAt(0);
        // The projection needs a laid out size, so the wait lasts until the map has a width.
        TestUtils.idleUntil(() -> map.getWidth() > 0);
    }

    void idle() {
        // Advances the paused main looper's clock by one second, running every task due within it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Draws a frame, then taps just above the point; returns the bubble that opened. */
    InfoWindow tap(LatLng ll) {
        map.draw(new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888)));
        PointF p = map.getProjection().toPixels(ll, null);
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Down and up share one timestamp, and each is sent 10 pixels above the projected
            // point.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.x, p.y - 10, 0));
        }
        idle();
        return map.getCurrentTooltip();
    }

    List<String> rows(InfoWindow bubble) {
        List<String> res = new ArrayList<>();
        ViewGroup vg = (ViewGroup) bubble.getView();
        // Each child of a cluster bubble is a TextView holding one POI title, in display order.
        for (int i = 0; i < vg.getChildCount(); i++) res.add(((TextView) vg.getChildAt(i)).getText().toString());
        return res;
    }

    String bubbleTitle(InfoWindow bubble) {
        return ((TextView) bubble.getView().findViewById(com.mapbox.mapboxsdk.R.id.tooltip_title)).getText().toString();
    }

    void assertPOIPage(String title) {
        TestUtils.idleUntil(() -> current() instanceof POIDettFragment);
        assertEquals(title, ((TextView) a.findViewById(R.id.txtTitle)).getText().toString());
    }

    /** Opens the layers dialog, checks its rows and picks one. */
    void chooseLayer(int which, String... names) {
        a.findViewById(R.id.btMapLayers).performClick();
        ListView lv = ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView();
        assertEquals(names.length, lv.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(android.R.id.text1)).getText().toString());
        }
        shadowOf(lv).performItemClick(which);
    }

    /** The route fills the map's width and lies within its height. */
    void assertFits() {
        // The fitted route spans the width exactly, so west and east match START and END within
        // 1e-4. The latitudes only need to fall inside the box.
        BoundingBox b = map.getBoundingBox();
        assertEquals(START.getLongitude(), b.getLonWest(), 1e-4);
        assertEquals(END.getLongitude(), b.getLonEast(), 1e-4);
        assertTrue(b.getLatSouth() < START.getLatitude() && b.getLatNorth() > END.getLatitude());
    }

    @Test
    public void stagePageShowsRouteMarkersPOIsAndWorkingMapButtons() {
        openStageTwo();
        assertEquals("Stage two", ((TextView) a.findViewById(R.id.txtTitle)).getText().toString());
        boolean path = false, ends = false, cluster = false;
        for (Overlay o : map.getOverlays()) {
            path |= o instanceof PathOverlay;
            // The start marker keeps the app's icon
            ends |= o instanceof ItemizedIconOverlay && ((ItemizedIconOverlay) o).size() == 2
                    && shadowOf(((ItemizedIconOverlay) o).getItem(0).getMarker(0)).getCreatedFromResId() == R.drawable.ic_inizioitinerario;
            cluster |= o instanceof GridMarkerClusterer;
        }
        assertTrue(path && ends && cluster);
        // Opening the page fits the map to the route
        assertFits();
        // The fitted zoom can be fractional, so it is saved and compared after recentring with a
        // tolerance of 0.01.
        float fitted = map.getZoomLevel();

        a.findViewById(R.id.btZoomIn).performClick();
        TestUtils.idleUntil(() -> !map.isAnimating());
        // The zoom buttons land on whole levels: 15 after zooming in and 14 after zooming out. At
        // 15 the route no longer fits on screen.
        assertEquals(15, map.getZoomLevel(), 0);
        assertFalse(map.getBoundingBox().contains(START) && map.getBoundingBox().contains(END));
        a.findViewById(R.id.btZoomOut).performClick();
        TestUtils.idleUntil(() -> !map.isAnimating());
        assertEquals(14, map.getZoomLevel(), 0);
        a.findViewById(R.id.btCenterContent).performClick();
        idle();
        assertEquals(fitted, map.getZoomLevel(), 0.01);
        assertFits();

        // My position: shown and centred once the GPS gives it
        a.findViewById(R.id.btCenterLocation).performClick();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(45.6);
        l.setLongitude(11.7);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
        // The map centre follows the simulated GPS fix, and the user marker takes its exact
        // latitude.
        assertEquals(45.6, map.getCenter().getLatitude(), 1e-3);
        assertEquals(45.6, map.getUserLocation().getLatitude(), 1e-6);

        // Layers dialog: with this stage's map downloaded, the offline layer is listed too
        Bundle args = ((Fragment) current()).getArguments();
        // The stage's hash and index come from the fragment's arguments and give the .mbtiles file
        // name the layers dialog looks for.
        String hash = args.getString("hash"), idx = ((MyTappaItem) args.get("item")).idx;
        File f = new File(InitHelpers.getEXTDATAPATH(a) + hash + "_" + idx + ".mbtiles");
        f.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
        db.execSQL("CREATE TABLE tiles (zoom_level INT, tile_column INT, tile_row INT, tile_data BLOB)");
        db.execSQL("CREATE TABLE metadata (name TEXT, value TEXT)");
        // A minimal MBTiles file. Its metadata maxzoom of 16 is what the offline layer applies.
        db.execSQL("INSERT INTO metadata VALUES ('minzoom','12'),('maxzoom','16'),('bounds','11.5,45.5,11.55,45.53'),('center','45.515,11.53,13')");
        db.close();
        LocalStorage.setMapOffline(hash, idx, true);
        chooseLayer(1, "Escursioni e bici", "Offline map");
        assertEquals(16, map.getMaxZoomLevel(), 0);
        chooseLayer(0, "Escursioni e bici", "Offline map");
        // Switching back to the first layer restores its maximum zoom of 22.
        assertEquals(22, map.getMaxZoomLevel(), 0);

        // POI tab rows open the POI page
        a.findViewById(R.id.btTabScheda).performClick();
        LinearLayout pois = (LinearLayout) a.findViewById(R.id.llPOIs);
        // The three POI rows follow the KML order. The castle is third and has the default icon.
        assertEquals(3, pois.getChildCount());
        // The KML style picks the icon; a POI with no known style gets the default one
        int[] icons = {R.drawable.ic_poi_dormire, R.drawable.ic_poi_mangiare, R.drawable.ic_poi};
        for (int i = 0; i < 3; i++)
            assertEquals(icons[i], shadowOf(((ImageView) pois.getChildAt(i).findViewById(R.id.imgMain)).getDrawable()).getCreatedFromResId());
        assertEquals("Castle", ((TextView) pois.getChildAt(2).findViewById(R.id.txtTitle)).getText().toString());
        pois.getChildAt(2).performClick();
        assertPOIPage("Castle");
    }

    @Test
    public void nearPOIsClusterUntilTheHighestZoomsAndBubblesOpenPOIPages() {
        openStageTwo();
        // Middle zoom: the inn and the tavern are one cluster, the castle is alone
        assertEquals(14, map.getZoomLevel(), 1);
        assertEquals("Castle", bubbleTitle(tap(CASTLE)));
        InfoWindow multi = tap(INN);
        assertEquals(List.of("Harbour inn", "Fish tavern"), rows(multi));

        // Highest zoom: the inn is alone, its bubble opens its page
        while (map.getZoomLevel() < map.getMaxZoomLevel()) {
            a.findViewById(R.id.btZoomIn).performClick();
            TestUtils.idleUntil(() -> !map.isAnimating());
        }
        // Centring on the inn keeps it on screen at the highest zoom before the tap.
        map.setCenter(INN);
        InfoWindow single = tap(INN);
        assertEquals("Harbour inn", bubbleTitle(single));
        single.getView().performClick();
        assertPOIPage("Harbour inn");

        // Back on the stage, a cluster bubble's row opens that POI's page
        a.onBackPressed();
        // Going back rebuilds the stage page, so awaitMap must fetch the new map view into the
        // field.
        awaitMap();
        multi = tap(INN);
        ((ViewGroup) multi.getView()).getChildAt(1).performClick();
        assertPOIPage("Fish tavern");
    }
}
