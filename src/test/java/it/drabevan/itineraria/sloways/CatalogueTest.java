/*
 * Robolectric tests of the catalogue against a local HTTP server that serves stubs/site on a free
 * port. BASE_URL is pointed at that server before each test, so the app's feed requests reach it.
 * One test checks that the walking and cycling tabs list their feed titles in order. It then
 * checks that the first walking item's page shows its labelled rows, its text and its web link.
 * The other test stops the server first and waits for both tabs' error toasts.
 */
package it.drabevan.itineraria.sloways;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import it.drabevan.itineraria.sloways.data.AppConfig;
import it.drabevan.itineraria.sloways.fragments.CatalogoDettFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.servers.SiteServer;

/** The catalogue tabs filled from the site's feeds, and an item's page. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    private HttpServer site;

    @Before
    public void startSite() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back for BASE_URL.
        site = SiteServer.start(new File("stubs/site"), 0);
        AppConfig.BASE_URL = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
    }

    @After
    public void stopSite() { site.stop(0); }

    /** A view of the fragment on screen. */
    static View view(MainActivity a, int id) {
        // Returns null while the current fragment has no view yet, so idleUntil can keep polling
        // without throwing.
        View root = TestUtils.current(a).getView();
        return root == null ? null : root.findViewById(id);
    }

    static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private static MainActivity openCatalogue() {
        MainActivity a = TestUtils.start();
        a.findViewById(R.id.btCatalogo).performClick();
        // Waits for the catalogue list, opens its first entry, then waits for the tabbed screen.
        TestUtils.idleUntil(() -> view(a, R.id.listContent) != null);
        ((ViewGroup) view(a, R.id.listContent)).getChildAt(0).performClick();
        TestUtils.idleUntil(() -> view(a, R.id.lvPiedi) != null);
        return a;
    }

    private static List<String> titles(ListView lv) {
        List<String> res = new ArrayList<>();
        // Each row is built through the adapter, so the titles do not depend on which rows the
        // list has laid out.
        for (int i = 0; i < lv.getCount(); i++) res.add(text(lv.getAdapter().getView(i, null, lv), R.id.txtTitle));
        return res;
    }

    @Test
    public void tabsFillFromTheirFeedsAndAnItemShowsItsData() {
        MainActivity a = openCatalogue();
        ListView piedi = (ListView) view(a, R.id.lvPiedi), bici = (ListView) view(a, R.id.lvBici);
        // Both feeds load in the background; the test waits until each list has an adapter before
        // reading titles.
        TestUtils.idleUntil(() -> piedi.getAdapter() != null && bici.getAdapter() != null);
        assertEquals(Arrays.asList("Lake shore walk", "Vineyard paths"), titles(piedi));
        // Switching tabs only changes visibility; the cycling list was already filled by the wait
        // above.
        view(a, R.id.btTabBici).performClick();
        assertEquals(View.VISIBLE, view(a, R.id.tabBici).getVisibility());
        assertEquals(Arrays.asList("River cycle route", "Hills by bike"), titles(bici));

        view(a, R.id.btTabPiedi).performClick();
        piedi.performItemClick(piedi.getAdapter().getView(0, null, piedi), 0, 0);
        TestUtils.idleUntil(() -> TestUtils.current(a) instanceof CatalogoDettFragment);
        Map<String, View> rows = new LinkedHashMap<>();
        ViewGroup datas = (ViewGroup) view(a, R.id.llDatas);
        for (int i = 0; i < datas.getChildCount(); i++)
            if (datas.getChildAt(i).findViewById(R.id.txtLeft) != null) rows.put(text(datas.getChildAt(i), R.id.txtLeft), datas.getChildAt(i));
        assertEquals(Arrays.asList("Where", "Dates", "Duration", "Price", "Type", "Travel by", "Difficulty"), new ArrayList<>(rows.keySet()));
        assertEquals("Garda, Trentino", text(rows.get("Where"), R.id.txtRight));
        assertEquals("10 Jun - 15-Jun", text(rows.get("Dates"), R.id.txtRight));
        assertEquals("450 EUR", text(rows.get("Price"), R.id.txtRight));
        assertEquals("Guided, Self-guided", text(rows.get("Type"), R.id.txtRight));
        // Difficulty is shown as images, three of them for this item, not as text.
        assertEquals(3, ((ViewGroup) rows.get("Difficulty").findViewById(R.id.llImgRight)).getChildCount());
        assertEquals("Six days along the lake shore.", ((TextView) view(a, R.id.txtText)).getText().toString());

        view(a, R.id.btMore).performClick();
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        // The expected link keeps port 8080 whatever port the stub got, so the address is read
        // from the served data and not built from BASE_URL.
        assertEquals("http://127.0.0.1:8080/tours/lake-shore-walk.html", web.getDataString());
    }

    @Test
    public void withNoSiteEachTabShowsItsErrorToast() {
        // The server stops before the catalogue opens, so both feed requests fail. The wait ends
        // only once both tabs' error toasts have been shown.
        site.stop(0);
        MainActivity a = openCatalogue();
        TestUtils.idleUntil(() -> ShadowToast.showedToast(a.getString(R.string.cata_piedi_error))
                && ShadowToast.showedToast(a.getString(R.string.cata_bici_error)));
    }
}
