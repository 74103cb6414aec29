/*
 * Robolectric tests for the "my trips" screen of MainActivity, run against a local HTTP server
 * that serves files from stubs/site and is restarted around each test. The first two tests drive
 * the activity as a user would. A scanned address is simulated by calling onActivityResult with
 * the scanner's request code and then pausing and resuming the activity, and each result is read
 * from the toast it raises. holdBackgroundWork and runHeld bracket a step so that the app's
 * AsyncTask work runs only after the screen has been paused or left. The last test calls
 * LocalStorage.parseKML directly on KML files written to the app's data folder.
 */
package it.drabevan.itineraria.sloways;

import static it.drabevan.itineraria.sloways.CatalogueTest.text;
import static it.drabevan.itineraria.sloways.CatalogueTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.zxing.integration.android.IntentIntegrator;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import it.drabevan.itineraria.sloways.data.LocalStorage;
import it.drabevan.itineraria.sloways.data.model.MyKMLParsed;
import it.drabevan.itineraria.sloways.data.model.MyTripItem;
import it.drabevan.libs.midahelpers.InitHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.servers.SiteServer;

/** My trips, adding one by QR code, its stages and removing it. */
@RunWith(RobolectricTestRunner.class)
public class MyTripsTest {
    private HttpServer site;
    private String base;

    @Before
    public void startSite() throws Exception {
        // Port 0 lets the system pick a free port, so base must be built from the port the server
        // actually bound.
        site = SiteServer.start(new File("stubs/site"), 0);
        // base ends with a slash, so the tests append relative paths such as
        // "trips/hill-walk.kml".
        base = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
    }

    @After
    public void stopSite() { site.stop(0); }

    private static MainActivity openMyTrips() {
        MainActivity a = TestUtils.start();
        a.findViewById(R.id.btMyTrip).performClick();
        // The list is filled asynchronously, so the wait lasts until the view exists and its
        // adapter has been set.
        TestUtils.idleUntil(() -> view(a, R.id.lvMytrip) != null && list(a).getAdapter() != null);
        return a;
    }

    private static ListView list(MainActivity a) { return (ListView) view(a, R.id.lvMytrip); }

    /** The scanner app hands back an address; the activity resumes after it. */
    private String scan(MainActivity a, String path) {
        // The toast is cleared first, so the wait below can only end on a toast raised by this
        // scan.
        ShadowToast.reset();
        // The result carries the address in the SCAN_RESULT extra under IntentIntegrator's request
        // code, the same form a returning scanner app delivers.
        a.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", base + path));
        // Returning from the scanner pauses and resumes the activity, and the tests repeat that
        // round trip after every simulated scan.
        pauseAndResume(a);
        TestUtils.idleUntil(() -> ShadowToast.getLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    private static void pauseAndResume(MainActivity a) {
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(a);
        in.callActivityOnResume(a);
    }

    /** Holds the app's background work until the returned list is run. */
    private static List<Runnable> holdBackgroundWork() {
        List<Runnable> held = new ArrayList<>();
        // From here on, every AsyncTask execution is added to the list instead of being run.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    private static void runHeld(List<Runnable> held) {
        // The override is cleared before the held tasks start, so work they start later is not
        // collected into the list again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // Each held task gets its own thread. Its results reach the main looper, where the
        // callers' idleUntil picks them up.
        for (Runnable r : held) new Thread(r).start();
    }

    @Test
    public void listShowsTripsAndAScannedAddressAddsOne() {
        MainActivity a = openMyTrips();
        ListView lv = list(a);
        // The row is dated with the current day in day/month/year form.
        assertEquals("Added on " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()), text(lv.getAdapter().getView(0, null, lv), R.id.txtTopLeft));
        assertEquals("2 stages", text(lv.getAdapter().getView(0, null, lv), R.id.txtTappeNum));

        ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registering a fake scanner activity with an intent filter for the SCAN action lets the
        // package manager resolve the intent the menu item sends.
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(scanner, filter);
        a.getWindow().getDecorView().findViewById(R.id.mnAddQR).performClick();
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(a).getNextStartedActivity().getAction());

        // A valid KML address saves the trip, and the list then grows from one row to two.
        assertEquals(a.getString(R.string.trip_saved), scan(a, "trips/hill-walk.kml"));
        TestUtils.idleUntil(() -> list(a).getCount() == 2);
        assertEquals("Hill walk", text(lv.getAdapter().getView(1, null, lv), R.id.txtTitle));
        // A missing file and an RSS feed, which is not KML, both give the same error toast.
        assertEquals(a.getString(R.string.trip_error), scan(a, "trips/missing.kml"));
        assertEquals(a.getString(R.string.trip_error), scan(a, "rss/piedi.xml"));
        // Neither failed scan added a trip.
        assertEquals(2, LocalStorage.getMyTrips().size());

        // Leaving the list while a trip downloads still saves it.
        List<Runnable> held = holdBackgroundWork();
        // The address scanned at the start is scanned again here. The count later goes from 2 to
        // 3, so a repeated address adds another trip.
        a.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", base + "trips/hill-walk.kml"));
        pauseAndResume(a);
        // The list is left before the held download has run.
        a.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The toast is cleared after leaving the screen, so only a toast raised by the held
        // download can satisfy the wait below.
        ShadowToast.reset();
        runHeld(held);
        TestUtils.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(a.getString(R.string.trip_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(3, LocalStorage.getMyTrips().size());
    }

    @Test
    public void aTripShowsItsStagesAndIsRemovedWithItsFiles() throws Exception {
        MainActivity a = openMyTrips();
        MyTripItem trip = (MyTripItem) list(a).getItemAtPosition(0);
        // Tile files are named data folder + trip hash + "_" + stage index + ".mbtiles". The loop
        // creates empty ones and flags both stages offline, so the removal can be checked for
        // deleting them.
        String dir = InitHelpers.getEXTDATAPATH(a);
        for (String idx : new String[]{"1", "2"}) {
            LocalStorage.setMapOffline(trip.hash, idx, true);
            new File(dir + trip.hash + "_" + idx + ".mbtiles").createNewFile();
        }
        // A pause while the stages load does not stop them.
        List<Runnable> held = holdBackgroundWork();
        list(a).performItemClick(list(a).getAdapter().getView(0, null, list(a)), 0, 0);
        // The main looper is idled so the click's fragment change runs and queues the stage
        // loading into the held list before the pause.
        ShadowLooper.idleMainLooper();
        pauseAndResume(a);
        runHeld(held);
        TestUtils.idleUntil(() -> view(a, R.id.llTappe) != null && ((ViewGroup) view(a, R.id.llTappe)).getChildCount() > 0);
        assertEquals(View.VISIBLE, view(a, R.id.content).getVisibility());
        assertEquals("Lake trail", text(view(a, R.id.content), R.id.txtTitle));
        assertEquals("Two stages around the lake.", text(view(a, R.id.content), R.id.txtText));
        ViewGroup stages = (ViewGroup) view(a, R.id.llTappe);
        // Two stages produce four child views, and the second stage's row sits at index 2.
        assertEquals(4, stages.getChildCount());
        assertEquals("Stage two", text(stages.getChildAt(2), R.id.txtTitle));

        a.getWindow().getDecorView().findViewById(R.id.mnRemove).performClick();
        // Removal goes through a confirmation dialog. The positive button deletes the trip and
        // returns to an empty list.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestUtils.idleUntil(() -> view(a, R.id.lvMytrip) != null && list(a).getAdapter() != null && list(a).getCount() == 0);
        assertFalse(new File(dir + trip.kmlFile).exists());
        for (String idx : new String[]{"1", "2"}) {
            assertFalse(LocalStorage.isMapOffline(a, trip.hash, idx));
            assertFalse(new File(dir + trip.hash + "_" + idx + ".mbtiles").exists());
        }
    }

    @Test
    public void kmlReaderTellsStagesFromPoisAndReadsLongitudeFirst() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        String dir = InitHelpers.getEXTDATAPATH(c);
        // The written KML has a lone Point placemark, a LineString placemark, and a MultiGeometry
        // placemark holding both a LineString and a Point.
        Files.write(new File(dir + "t.kml").toPath(), ("<kml><Document><Folder><name>T</name>"
                + "<Placemark><name>P</name><Point><coordinates>11,45,0</coordinates></Point></Placemark>"
                + "<Placemark><name>L</name><LineString><coordinates>11,45 12,46</coordinates></LineString></Placemark>"
                + "<Placemark><name>M</name><MultiGeometry><LineString><coordinates>13,47 14,48</coordinates></LineString>"
                + "<Point><coordinates>1,2</coordinates></Point></MultiGeometry></Placemark></Folder></Document></kml>").getBytes());
        MyKMLParsed k = LocalStorage.parseKML(c, "t.kml");
        // Only the standalone Point is counted as a POI. The Point inside the MultiGeometry is
        // not.
        assertEquals(1, k.pois.size());
        // KML coordinates are longitude then latitude (then altitude), so "11,45,0" becomes
        // LatLng(45, 11).
        assertEquals(new LatLng(45, 11), k.pois.get(0).gps);
        assertEquals(2, k.tappe.size());
        // Both the LineString and the MultiGeometry placemarks count as stages, numbered from "1".
        // The second line's second point "14,48" becomes LatLng(48, 14).
        assertEquals("2", k.tappe.get(1).idx);
        assertEquals(new LatLng(48, 14), k.tappe.get(1).line.get(1));
        Files.write(new File(dir + "x.kml").toPath(), "<rss><channel/></rss>".getBytes());
        // A file whose root element is not kml makes parseKML return null.
        assertNull(LocalStorage.parseKML(c, "x.kml"));
    }
}
