/*
 * Robolectric tests of the position alert. A fix simulated on the shadow location manager must
 * open an SMS intent that carries the coordinates, whether the alert starts from the contacts
 * screen or from a trip stage. Once the screen has been left, a fix must start nothing. With the
 * providers off, the no-location toast must show. Each test starts its own MainActivity through
 * TestUtils.start.
 */
package it.drabevan.itineraria.sloways;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertTest {

    private MainActivity a = TestUtils.start();
    /**
     * The shadow of the activity's own location manager; simulateLocation hands a fix to the
     * listeners that startAlert registered.
     */
    private ShadowLocationManager gps = shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));

    /**
     * The alert item is searched for through the decor view, which covers the whole window, action
     * bar included, and not only the activity's content.
     */
    private void alertFromContacts() {
        TestUtils.click(a, R.id.btContatti);
        a.getWindow().getDecorView().findViewById(R.id.mnAlert).performClick();
    }

    private static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        return l;
    }

    @Test
    public void aHandedInPositionOpensTheSmsAppWithIt() {
        alertFromContacts();
        assertEquals(a.getString(R.string.alert_waiting), ShadowToast.getTextOfLatestToast());
        gps.simulateLocation(at(45.5, 11.25));
        // Idling the main looper runs any work posted by the listener before the started activity
        // is read.
        ShadowLooper.idleMainLooper();
        Intent sms = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        String body = sms.getStringExtra("sms_body");
        // The body is also the failure message. The coordinates 45.5 and 11.25 are expected in
        // six-decimal form, as 45.500000 and 11.250000.
        assertTrue(body, body.contains("45.500000") && body.contains("11.250000"));
    }

    @Test
    public void aStageSendsItToo() {
        TestUtils.click(a, R.id.btMyTrip);
        // Waits for the trip list to load, then opens the first trip and, once its stages appear,
        // the first stage.
        TestUtils.idleUntil(() -> a.findViewById(R.id.lvMytrip) != null && ((ListView) a.findViewById(R.id.lvMytrip)).getCount() > 0);
        ((ListView) a.findViewById(R.id.lvMytrip)).performItemClick(null, 0, 0);
        TestUtils.idleUntil(() -> a.findViewById(R.id.llTappe) != null && ((ViewGroup) a.findViewById(R.id.llTappe)).getChildCount() > 0);
        ((ViewGroup) a.findViewById(R.id.llTappe)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        a.getWindow().getDecorView().findViewById(R.id.mnAlert).performClick();
        gps.simulateLocation(at(45.5, 11.25));
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(a).getNextStartedActivity().getStringExtra("sms_body").contains("45.500000"));
    }

    @Test
    public void leavingTheScreenFirstStopsListening() {
        alertFromContacts();
        // Popping the back stack leaves the contacts screen before any fix arrives. The assertion
        // below expects that leaving has ended the listening, so the fix starts no activity.
        a.getSupportFragmentManager().popBackStackImmediate();
        gps.simulateLocation(at(45.5, 11.25));
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void withLocationOffItSaysSo() {
        // With GPS and network off, at most the passive provider remains enabled, and startAlert
        // drops it, so its provider list is empty and it shows the no-location toast.
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            gps.setProviderEnabled(p, false);
        alertFromContacts();
        assertEquals(a.getString(R.string.alert_no_location), ShadowToast.getTextOfLatestToast());
    }
}
