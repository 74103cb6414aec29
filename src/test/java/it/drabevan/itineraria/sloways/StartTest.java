/*
 * Tests the first launch of MainActivity under Robolectric: deploying the bundled trip into
 * LocalStorage, recording the deployed version under "initKML" in App.shPrefs, and restarting
 * without redeploying. One test checks the action bar's up button. TestUtils.start runs the main
 * looper until HomeFragment shows, so each assertion runs after the splash has handed over. The
 * deployment test with a closed splash swaps the AsyncTask executor, so it must restore it before
 * running the held work.
 */
package it.drabevan.itineraria.sloways;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import it.drabevan.itineraria.sloways.data.App;
import it.drabevan.itineraria.sloways.data.LocalStorage;
import it.drabevan.itineraria.sloways.data.model.MyTripItem;
import it.drabevan.itineraria.sloways.fragments.HomeFragment;
import it.drabevan.itineraria.sloways.fragments.SplashFragment;
import it.drabevan.libs.midahelpers.InitHelpers;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartDeploysTheBundledTripThenShowsHome() {
        // By the time start returns Home is showing, so the deployed trip can already be read from
        // LocalStorage.
        MainActivity a = TestUtils.start();
        assertTrue(a.getSupportActionBar().isShowing());
        List<MyTripItem> trips = LocalStorage.getMyTrips();
        assertEquals(1, trips.size());
        assertEquals("Lake trail", trips.get(0).title);
        assertEquals(2, trips.get(0).tappeNum);

        // The same version starts again: the splash, then Home, keeping the saved trip as it was.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestUtils.current(b) instanceof SplashFragment);
        // Two seconds of looper time let the splash's delayed switch to Home run. With the version
        // unchanged nothing is deployed again: the count stays at 1 and the trip keeps its hash.
        ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        assertTrue(TestUtils.current(b) instanceof HomeFragment);
        assertEquals(trips.get(0).hash, LocalStorage.getMyTrips().get(0).hash);
        assertEquals(1, LocalStorage.getMyTrips().size());
    }

    @Test
    public void firstStartDeploysIntoADataFolderThatIsGone() throws Exception {
        String dir = InitHelpers.getEXTDATAPATH(RuntimeEnvironment.getApplication());
        // Removing the external data folder makes deployment recreate it. The kmlFile path is
        // joined straight onto dir, so it is relative to that folder.
        FileUtils.deleteDirectory(new File(dir));
        TestUtils.start();
        assertEquals(1, LocalStorage.getMyTrips().size());
        assertTrue(new File(dir + LocalStorage.getMyTrips().get(0).kmlFile).exists());
    }

    @Test
    public void firstStartDeploysWhenTheSplashIsClosedMeanwhile() {
        List<Runnable> held = new ArrayList<>();
        // AsyncTask work is collected in held instead of run, so the activity is destroyed before
        // deployment runs. Resetting the executor to null before running the held tasks makes
        // later AsyncTasks run normally.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(Runnable::run);
        assertEquals(1, LocalStorage.getMyTrips().size());
        // The -1 default fails the test if the key was never written, so this proves the held work
        // saved the current version code.
        assertEquals(InitHelpers.getCurrentVersioneCode(RuntimeEnvironment.getApplication()), App.shPrefs.getInt("initKML", -1));
    }

    @Test
    public void upGoesBackOnlyWhenThereIsAScreenToLeave() {
        MainActivity a = TestUtils.start();
        MenuItem up = new RoboMenuItem(android.R.id.home);
        // On Home the back stack is empty: up is still consumed (true) but must not finish the
        // activity.
        assertTrue(a.onOptionsItemSelected(up));
        assertFalse(a.isFinishing());

        TestUtils.click(a, R.id.btContatti);
        // Opening Contacts pushes exactly one back stack entry, which up then has to pop.
        assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
        a.onOptionsItemSelected(up);
        // Popping the back stack is carried out through the main looper, so it is idled before
        // checking that Home is back.
        ShadowLooper.idleMainLooper();
        assertTrue(TestUtils.current(a) instanceof HomeFragment);
    }
}
