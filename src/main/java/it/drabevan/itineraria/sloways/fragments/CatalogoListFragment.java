/*
 * Shows two tabbed lists of catalog entries, filled from two RSS feeds ("piedi" and "bici"). Each
 * feed is downloaded in its own AsyncTask on the thread pool, so the two downloads run in
 * parallel, and each is parsed with FeedXMLParser. The parsed lists are kept in fields, so when
 * the view is rebuilt on the same instance (for example after returning from a detail screen), the
 * lists are shown again without a new download. The selected tab is held in a field and reapplied
 * at the end of onActivityCreated. Tapping an entry pushes a CatalogoDettFragment onto the back
 * stack.
 */
package it.drabevan.itineraria.sloways.fragments;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.itineraria.sloways.R;
import it.drabevan.itineraria.sloways.components.FeedXMLParser;
import it.drabevan.itineraria.sloways.data.App;
import it.drabevan.itineraria.sloways.data.AppConfig;
import it.drabevan.itineraria.sloways.data.model.RSSItem;
import it.drabevan.libs.midahelpers.ABSHelper;
import it.drabevan.libs.midahelpers.FragmentHelpers;
import it.drabevan.libs.midahelpers.NetworkHelper;

import java.util.List;

public class CatalogoListFragment extends Fragment {
  /**
   * Holds the id of the selected tab button. It survives view recreation while this instance
   * lives, but it is not written to the saved-state bundle.
   */
  private int selectedTab = R.id.btTabPiedi;
  /**
   * A null list means the feed has not loaded yet or has failed. The lists are written on a
   * background thread in doInBackground and read on the UI thread.
   */
  private List<RSSItem> piedi, bici;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.cataloglist_frag, container, false);
    // Tab click
    for(int iR : new int[]{R.id.btTabPiedi, R.id.btTabBici}) root.findViewById(iR).setOnClickListener(tabListener);
    // ListView clicks
    for(int iR : new int[]{R.id.lvPiedi, R.id.lvBici}) ((ListView)root.findViewById(iR)).setOnItemClickListener(itemListener);
    return root;
  }

  /**
   * Change selected tab
   * @param selected Selected tab id
   */
  private void changeTab(int selected) {
    selectedTab = selected;
    // Marks only the pressed tab button as selected; changeTab expects one of the two tab button
    // ids.
    for(int iR : new int[]{R.id.btTabPiedi, R.id.btTabBici}) { getView().findViewById(iR).setSelected(iR == selected); }
    // INVISIBLE rather than GONE keeps both tab panes laid out; only the selected one is shown.
    getView().findViewById(R.id.tabPiedi).setVisibility(R.id.btTabPiedi == selected ? View.VISIBLE: View.INVISIBLE);
    getView().findViewById(R.id.tabBici).setVisibility(R.id.btTabBici == selected ? View.VISIBLE: View.INVISIBLE);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Title
    ABSHelper.setTitleWithFont(((ActionBarActivity) getActivity()).getSupportActionBar(), Typeface.create(App.fontRobotoLight, Typeface.BOLD), getString(R.string.proposte_title));
    // Download PIEDI data
    if(piedi != null) {
      // Data already downloaded
      ((ListView)getView().findViewById(R.id.lvPiedi)).setAdapter(createAdapter(piedi));
      // Cached data: the progress bar is hidden and the list shown at once, with no network call.
      getView().findViewById(R.id.prgBarPiedi).setVisibility(View.GONE);
      getView().findViewById(R.id.lvPiedi).setVisibility(View.VISIBLE);
    } else {
      // Empty or errors
      new AsyncTask<Void, Void, Boolean>() {
        @Override
        protected void onPreExecute() {
          // onPreExecute runs on the UI thread before the download, so the spinner shows while the
          // list is hidden.
          getView().findViewById(R.id.prgBarPiedi).setVisibility(View.VISIBLE);
          getView().findViewById(R.id.lvPiedi).setVisibility(View.INVISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
          // A GET request with an empty body; a null result is treated as a network failure and
          // returns false.
          String resultXML = NetworkHelper.doStringNetworkRequest(AppConfig.BASE_URL + AppConfig.getRSS("piedi"), NetworkHelper.Method.GET, "");
          if (resultXML != null) {
            FeedXMLParser parser = new FeedXMLParser();
            try {
              parser.parse(resultXML);
              // The field is set only after a successful parse, so a failed parse leaves it null.
              piedi = parser.items;
              return true;
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
          // The view can be destroyed while the download runs, for example if the user navigated
          // away; returning here avoids touching a missing view.
          if(getView() == null) return;
          if(result) {
            ((ListView) getView().findViewById(R.id.lvPiedi)).setAdapter(createAdapter(piedi));
            getView().findViewById(R.id.prgBarPiedi).setVisibility(View.GONE);
            getView().findViewById(R.id.lvPiedi).setVisibility(View.VISIBLE);
          } else {
            // On failure the spinner stays visible and piedi stays null, so the next
            // onActivityCreated on this instance downloads again.
            Toast.makeText(getActivity(), R.string.cata_piedi_error, Toast.LENGTH_SHORT).show();
          }
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    // Download BICI data
    if(bici != null) {
      // Data already downloaded
      ((ListView)getView().findViewById(R.id.lvBici)).setAdapter(createAdapter(bici));
      getView().findViewById(R.id.prgBarBici).setVisibility(View.GONE);
      getView().findViewById(R.id.lvBici).setVisibility(View.VISIBLE);
    } else {
      // Empty or errors
      new AsyncTask<Void, Void, Boolean>() {
        @Override
        protected void onPreExecute() {
          getView().findViewById(R.id.prgBarBici).setVisibility(View.VISIBLE);
          getView().findViewById(R.id.lvBici).setVisibility(View.INVISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
          // Same flow as the piedi task, for the "bici" feed and its own views and error message.
          String resultXML = NetworkHelper.doStringNetworkRequest(AppConfig.BASE_URL + AppConfig.getRSS("bici"), NetworkHelper.Method.GET, "");
          if (resultXML != null) {
            FeedXMLParser parser = new FeedXMLParser();
            try {
              parser.parse(resultXML);
              bici = parser.items;
              return true;
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
          // Same guard as the piedi task against a destroyed view.
          if(getView() == null) return;
          if(result) {
            ((ListView) getView().findViewById(R.id.lvBici)).setAdapter(createAdapter(bici));
            getView().findViewById(R.id.prgBarBici).setVisibility(View.GONE);
            getView().findViewById(R.id.lvBici).setVisibility(View.VISIBLE);
          } else {
            Toast.makeText(getActivity(), R.string.cata_bici_error, Toast.LENGTH_SHORT).show();
          }
        }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    // Reapplies the stored tab, so a rebuilt view opens on the tab that was selected before.
    changeTab(selectedTab);
  }

  /**
   * Create the adapter for the lists
   * @param items Data
   * @return ArrayAdapter BaseAdapter
   */
  private ArrayAdapter<RSSItem> createAdapter(List<RSSItem> items) {
    // The base ArrayAdapter inflates cataloglist_item and fills txtTitle from toString(). The
    // override then replaces that text with item.title and loads the entry's image.
    return new ArrayAdapter<RSSItem>(getActivity(), R.layout.cataloglist_item, R.id.txtTitle, items) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View root = super.getView(position, convertView, parent);
        RSSItem item = getItem(position);
        ImageLoader.getInstance().displayImage(item.image_url, (ImageView)root.findViewById(R.id.imgMain));
        ((TextView)root.findViewById(R.id.txtTitle)).setText(item.title);
        return root;
      }
    };
  }

  /** Tab click **/
  private View.OnClickListener tabListener = new View.OnClickListener() {
    // The clicked button's id is passed directly as the tab id that changeTab compares against.
    public void onClick(View v) { changeTab(v.getId()); }
  };

  /** Item click **/
  private AdapterView.OnItemClickListener itemListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // The adapter holds RSSItems, so the clicked position maps straight to the entry to show.
      RSSItem item = (RSSItem) parent.getItemAtPosition(position);
      Fragment frg = new CatalogoDettFragment();
      // The key "item" must match the key read in CatalogoDettFragment.onCreate.
      Bundle b = new Bundle(); b.putSerializable("item", item); frg.setArguments(b);
      FragmentHelpers.changeFragmentWithBack(getFragmentManager(), frg);
    }
  };
}
