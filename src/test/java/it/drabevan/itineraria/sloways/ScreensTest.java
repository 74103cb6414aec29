/*
 * Robolectric tests of the home screen's buttons and of the proposals, project and contacts
 * screens. Each test checks which fragment is shown and which intents are fired. JUnit creates a
 * new instance per test, so every test gets its own MainActivity from the field initializer.
 * started() consumes one recorded activity start per call, so consecutive calls check consecutive
 * launches.
 */
package it.drabevan.itineraria.sloways;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import it.drabevan.itineraria.sloways.fragments.ContattiFragment;
import it.drabevan.itineraria.sloways.fragments.ListPageFragment;
import it.drabevan.itineraria.sloways.fragments.PageFragment;
import it.drabevan.itineraria.sloways.fragments.ProgettoFragment;
import it.drabevan.itineraria.sloways.fragments.my.MieiViaggiListFragment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private MainActivity a = TestUtils.start();

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Intent started() {
        // Removes the next recorded activity start and returns it, or null if nothing was started.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void homeButtonsOpenTheirScreens() {
        int[] buttons = {R.id.btCatalogo, R.id.btContatti, R.id.btMyTrip, R.id.btProgetto};
        Class<?>[] screens = {ListPageFragment.class, ContattiFragment.class, MieiViaggiListFragment.class, ProgettoFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            TestUtils.click(a, buttons[i]);
            assertEquals(screens[i], TestUtils.current(a).getClass());
            // Popping back to home keeps the next button reachable in the following pass.
            a.getSupportFragmentManager().popBackStackImmediate();
        }
    }

    @Test
    public void proposalsShowTheCatalogueThenOneRowPerServiceOpeningItsLink() {
        TestUtils.click(a, R.id.btCatalogo);
        ViewGroup rows = (ViewGroup) a.findViewById(R.id.listContent);
        // The first row is the catalogue, and the third row opens its link in a viewer through
        // ACTION_VIEW.
        assertEquals(3, rows.getChildCount());
        assertEquals("Catalogue", ((TextView) rows.getChildAt(0).findViewById(R.id.txtTitle)).getText().toString());
        assertEquals("Guides", ((TextView) rows.getChildAt(2).findViewById(R.id.txtTitle)).getText().toString());
        rows.getChildAt(2).performClick();
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.example.org/en/guides.html", web.getDataString());
    }

    @Test
    public void projectBlocksOpenTheWebOrAStoredPage() {
        TestUtils.click(a, R.id.btProgetto);
        ViewGroup blocks = (ViewGroup) a.findViewById(R.id.listContent);
        // The first block is text, the second opens a stored page inside the app and the third
        // opens the web.
        assertEquals(3, blocks.getChildCount());
        assertTrue(((TextView) blocks.getChildAt(0)).getText().toString().startsWith("The project offers"));
        blocks.getChildAt(2).performClick();
        assertEquals("https://www.example.org/", started().getDataString());

        blocks.getChildAt(1).performClick();
        // The page is added by a fragment transaction, so the looper must run before the current
        // fragment is checked.
        ShadowLooper.idleMainLooper();
        Fragment page = TestUtils.current(a);
        assertTrue(page instanceof PageFragment);
        assertEquals("About us", text(R.id.txtTitle));
        assertEquals("A group of slow travellers.", ((TextView) page.getView().findViewById(R.id.txtText)).getText().toString());
    }

    @Test
    public void contactsShowTheEntriesAndTheirButtonsWriteCallAndOpen() {
        TestUtils.click(a, R.id.btContatti);
        assertEquals("Address", text(R.id.txtIndTitle));
        assertEquals("Via Roma 1, 00100 Roma", text(R.id.txtIndText));
        assertEquals("+39061234567", text(R.id.txtPhoneText));

        TestUtils.click(a, R.id.btEmail);
        Intent mail = started();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:info@example.org", mail.getDataString());

        TestUtils.click(a, R.id.btPhone);
        // The phone button first asks for confirmation and starts nothing. The call intent is
        // fired only after the positive button.
        assertEquals(null, started());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+39061234567", call.getDataString());

        TestUtils.click(a, R.id.btWeb);
        assertEquals("https://www.example.org/", started().getDataString());
    }
}
