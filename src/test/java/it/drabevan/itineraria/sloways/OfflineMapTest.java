/*
 * Robolectric tests of downloading a stage's map for offline use through MapDownloaderService,
 * with tiles served by a local test server. Each test points MapBoxHelper.TILE_URL at that server
 * and then opens the first stage of the first saved trip. confirmAndStart taps the stage's map
 * button, accepts the dialog and runs the service from the intent the app started. Outcomes are
 * read from posted notifications (counted by their text), the LocalStorage offline flag and the
 * .mbtiles SQLite file. The expected tile count is recomputed with the standard web-map tile
 * formula in tile().
 */
package it.drabevan.itineraria.sloways;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.tileprovider.MapTile;
import com.mapbox.mapboxsdk.tileprovider.modules.MBTilesFileArchive;
import com.mapbox.mapboxsdk.tileprovider.tilesource.MBTilesLayer;
import com.mapbox.mapboxsdk.views.MapView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import it.drabevan.itineraria.sloways.components.MapHelper;
import it.drabevan.itineraria.sloways.data.LocalStorage;
import it.drabevan.itineraria.sloways.data.model.MyTappaItem;
import it.drabevan.libs.midahelpers.InitHelpers;
import it.drabevan.libs.midamapbox.MapBoxHelper;
import stubs.servers.TileServer;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

    /**
     * The first String.format fills in the port and a path segment. The doubled percent signs then
     * become one %s and three %d placeholders that are left for a later format.
     */
    private static final String TILES = "http://127.0.0.1:%d/%s/%%s/%%d/%%d/%%d.png";

    @Test
    public void downloadsTheStageMapThenOffersTheOfflineLayer() throws Exception {
        HttpServer server = TileServer.start(0);
        // The tiles are served under the "v4" segment. The failure test uses "none" so that tile
        // requests fail.
        MapBoxHelper.TILE_URL = String.format(TILES, server.getAddress().getPort(), "v4");
        MainActivity a = openTrip();
        MyTappaItem tappa = (MyTappaItem) mapButton(a).getTag();
        // Offline, the service starts no work and stops itself, so a later start gets a new one.
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be restored after the offline attempt.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        ServiceController<MapDownloaderService> idle = confirmAndStart(a);
        assertTrue(shadowOf(idle.get()).isStoppedBySelf());
        idle.destroy();
        // The offline attempt posts no notification.
        assertEquals(0, shadowOf(nm(a)).size());
        shadowOf(cm).setActiveNetworkInfo(online);
        confirmAndStart(a);
        // The running download shows an ongoing notification with a progress range of 0 to 100.
        Notification n = shadowOf(nm(a)).getAllNotifications().get(0);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(100, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // A second tap while the download runs shows a toast and does not start a second download.
        mapButton(a).performClick();
        assertEquals(a.getString(R.string.map_offline_already_doing), ShadowToast.getTextOfLatestToast());

        TestUtils.idleUntil(() -> count(a, R.string.map_download_done) == 1);
        String hash = LocalStorage.getMyTrips().get(0).hash;
        assertTrue(LocalStorage.isMapOffline(a, hash, tappa.idx));
        File f = new File(InitHelpers.getEXTDATAPATH(a) + hash + "_" + tappa.idx + ".mbtiles");
        // The download area is the stage's box enlarged by a scale of 1.25, covering zooms 4 to 15
        // inclusive. For each zoom the tile count is (east column - west column + 1) × (south row
        // - north row + 1), since rows grow southward.
        BoundingBox box = MapHelper.increaseByScale(tappa.getBBox(), 1.25f);
        int expected = 0;
        for (int z = 4; z <= 15; z++)
            expected += (tile(box.getLonEast(), z, false) - tile(box.getLonWest(), z, false) + 1)
                    * (tile(box.getLatSouth(), z, true) - tile(box.getLatNorth(), z, true) + 1);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(f.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // The tiles table must hold exactly one row per tile in the area.
        assertEquals(expected, DatabaseUtils.queryNumEntries(db, "tiles"));
        db.close();
        // Mapbox reads a tile of the start point back (rows are flipped in the file).
        double lat = tappa.line.get(0).getLatitude(), lon = tappa.line.get(0).getLongitude();
        // MapTile takes zoom, column and row in the same scheme tile() computes.
        assertNotNull(MBTilesFileArchive.getDatabaseFileArchive(f).getInputStream(null,
                new MapTile(15, tile(lon, 15, false), tile(lat, 15, true))));
        MBTilesLayer layer = new MBTilesLayer(f);
        // The file's metadata bounds and centre must describe the enlarged box.
        assertTrue(layer.getBoundingBox().equals(box));
        assertEquals(box.getCenter().getLatitude(), layer.getCenterCoordinate().getLatitude(), 1e-9);
        assertEquals(box.getCenter().getLongitude(), layer.getCenterCoordinate().getLongitude(), 1e-9);

        // The stage map's layers dialog offers the offline layer; choosing it bounds the map.
        ((LinearLayout) a.findViewById(R.id.llTappe)).getChildAt(0).performClick();
        // Tapping the first stage row opens the stage map, which shows the layers button once it
        // is built.
        TestUtils.idleUntil(() -> a.findViewById(R.id.btMapLayers) != null);
        a.findViewById(R.id.btMapLayers).performClick();
        ListView layers = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
        // The dialog lists the normal layer and the offline layer. Position 1 selects the offline
        // one.
        assertEquals(2, layers.getCount());
        layers.performItemClick(null, 1, 1);
        MapView map = (MapView) ((android.view.ViewGroup) a.findViewById(R.id.mapFrame)).getChildAt(0);
        // The offline layer limits scrolling to the downloaded box and caps zoom at 15, the
        // highest zoom downloaded.
        assertTrue(map.getScrollableAreaBoundingBox().equals(box));
        assertEquals(15f, map.getMaxZoomLevel(), 0);
        assertEquals(box.getCenter().getLatitude(), map.getCenter().getLatitude(), 1e-3);

        a.onBackPressed();
        TestUtils.idleUntil(() -> a.findViewById(R.id.llTappe) != null && mapButton(a) != null);
        // Once the map is stored, the button is shown disabled. The click below still expects the
        // "already offline" toast.
        assertFalse(mapButton(a).isEnabled());
        mapButton(a).performClick();
        assertEquals(a.getString(R.string.map_offline_already), ShadowToast.getTextOfLatestToast());
        server.stop(0);
    }

    @Test
    public void aFailingTileServerOrAnAbortEndsInFailure() throws Exception {
        HttpServer server = TileServer.start(0);
        // The "none" segment makes every tile request fail, which ends in one failed notification.
        MapBoxHelper.TILE_URL = String.format(TILES, server.getAddress().getPort(), "none");
        MainActivity a = openTrip();
        confirmAndStart(a);
        TestUtils.idleUntil(() -> count(a, R.string.map_download_failed) == 1);

        // A server that never answers keeps the download running until it is aborted.
        ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        MapBoxHelper.TILE_URL = String.format(TILES, silent.getLocalPort(), "v4");
        ServiceController<MapDownloaderService> s = confirmAndStart(a);
        Notification n = null;
        // The last ongoing notification is the running download, and its content intent opens the
        // abort screen.
        for (Notification x : shadowOf(nm(a)).getAllNotifications())
            if ((x.flags & Notification.FLAG_ONGOING_EVENT) != 0) n = x;
        Intent abort = shadowOf(n.contentIntent).getSavedIntent();
        // "No" only closes the screen; "yes" stops the service, which Android then destroys.
        for (int button : new int[]{DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            // Each pass builds a fresh abort activity from the notification's intent.
            DownloaderAbortActivity ab = Robolectric.buildActivity(DownloaderAbortActivity.class, abort).setup().get();
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertEquals(a.getString(R.string.map_download_abort), shadowOf(d).getMessage());
            d.getButton(button).performClick();
            TestUtils.idleUntil(ab::isFinishing);
            // The next stopped service is null after "no", and is MapDownloaderService after
            // "yes".
            Intent stopped = shadowOf(a.getApplication()).getNextStoppedService();
            assertEquals(button == DialogInterface.BUTTON_POSITIVE, stopped != null
                    && stopped.getComponent().getClassName().equals(MapDownloaderService.class.getName()));
        }
        // Destroying the service, as Android does after a stop, ends the download as the second
        // failure.
        s.destroy();
        TestUtils.idleUntil(() -> count(a, R.string.map_download_failed) == 2);
        String hash = LocalStorage.getMyTrips().get(0).hash;
        // An aborted download leaves neither the offline flag nor a partial tile file.
        assertFalse(LocalStorage.isMapOffline(a, hash, "1"));
        assertFalse(new File(InitHelpers.getEXTDATAPATH(a) + hash + "_1.mbtiles").exists());
        silent.close();
        server.stop(0);
    }

    private static MainActivity openTrip() {
        MainActivity a = TestUtils.start();
        a.findViewById(R.id.btMyTrip).performClick();
        // The list view appears first and its rows arrive later, so the two conditions are awaited
        // separately.
        TestUtils.idleUntil(() -> a.findViewById(R.id.lvMytrip) != null);
        ListView lv = (ListView) a.findViewById(R.id.lvMytrip);
        TestUtils.idleUntil(() -> lv.getCount() > 0);
        lv.performItemClick(null, 0, 0);
        TestUtils.idleUntil(() -> a.findViewById(R.id.llTappe) != null && mapButton(a) != null);
        return a;
    }

    private static View mapButton(MainActivity a) {
        LinearLayout rows = (LinearLayout) a.findViewById(R.id.llTappe);
        // Returning null while the stage rows are still empty lets the idleUntil conditions poll
        // this helper safely.
        return rows.getChildCount() == 0 ? null : rows.getChildAt(0).findViewById(R.id.imgMapOffline);
    }

    /** Taps the stage's map button, confirms, and runs the started service as Android would. */
    private static ServiceController<MapDownloaderService> confirmAndStart(MainActivity a) {
        mapButton(a).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's click handler run, so the service start is
        // recorded.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Robolectric records started services without running them. The recorded intent is used
        // to create the service and deliver one start command with flags 0 and start id 1.
        Intent i = shadowOf(a.getApplication()).getNextStartedService();
        return Robolectric.buildService(MapDownloaderService.class, i).create().startCommand(0, 1);
    }

    private static NotificationManager nm(Context c) {
        return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static int count(Context c, int text) {
        int k = 0;
        for (Notification n : shadowOf(nm(c)).getAllNotifications())
            if (c.getString(text).equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))) k++;
        return k;
    }

    /**
     * Web-map tile index at zoom z. The column is floor((lon + 180) / 360 × 2^z). The row is
     * floor((1 - ln(tan φ + sec φ) / π) / 2 × 2^z). For example, longitude 0 and latitude 0 at z =
     * 1 both give 0.5 × 2 = 1.
     */
    private static int tile(double v, int z, boolean lat) {
        double r = Math.toRadians(v);
        return (int) Math.floor((lat ? (1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 : (v + 180) / 360) * (1 << z));
    }
}
