/*
 * Shows the details of one catalog entry, an RSSItem passed in the arguments under the key "item".
 * onCreate reads the item into a field, onCreateView inflates the layout and wires the "more"
 * button to open the item's link, and onActivityCreated fills in the title, image and description.
 * It also adds one row per non-empty data field through addDataItem. The difficulty row is built
 * inline because it shows a row of icons instead of text. All three lifecycle methods and the
 * click listener read the same item field.
 */
package it.drabevan.itineraria.sloways.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.itineraria.sloways.R;
import it.drabevan.itineraria.sloways.data.App;
import it.drabevan.itineraria.sloways.data.model.RSSItem;
import it.drabevan.libs.midahelpers.ABSHelper;
import it.drabevan.libs.midahelpers.IntentHelper;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Detail screen
 * It uses getArguments() for the data:
 * <ul>
 * <li><b>item</b>: RSSItem</li>
 * </ul>
 */
public class CatalogoDettFragment extends Fragment {
  private RSSItem item;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The arguments must be set and hold an RSSItem under "item", as CatalogoListFragment does
    // with putSerializable; otherwise this line throws before any view is built.
    item = (RSSItem) getArguments().get("item");
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager attaches the returned view itself.
    View root = inflater.inflate(R.layout.catalogdetail_frag, container, false);
    // Click on new content
    root.findViewById(R.id.btMore).setOnClickListener(detailListener);
    return root;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Title
    ABSHelper.setTitleWithFont(((ActionBarActivity) getActivity()).getSupportActionBar(), Typeface.create(App.fontRobotoLight, Typeface.BOLD), item.title);
    // Image
    ImageLoader.getInstance().displayImage(item.image_url, (ImageView) getView().findViewById(R.id.imgMain));
    // Text
    ((TextView) getView().findViewById(R.id.txtTitle)).setText(item.title);
    // Datas
    LayoutInflater inflater = LayoutInflater.from(getActivity());
    // Rows are appended in a fixed order: zones, dates, duration, price, mode, transport,
    // difficulty. Each row is followed by a separator, and a field whose string is empty gets no
    // row, so every field read here must be non-null.
    LinearLayout llDatas = (LinearLayout) getView().findViewById(R.id.llDatas);
    if (!item.zones.isEmpty())
      addDataItem(inflater, llDatas, R.drawable.ic_dove, getString(R.string.catadett_dove), item.zones);
    // The raw dates are epoch milliseconds stored as strings; Long.parseLong throws on any
    // non-numeric value.
    if (!item.tour_start_date_raw.isEmpty()) {
      Calendar cal = new GregorianCalendar();
      cal.setTimeInMillis(Long.parseLong(item.tour_start_date_raw));
      // Day and abbreviated month in the default locale and time zone; for example, a start of 5
      // March and an end of 12 March in an English locale give "05 Mar - 12-Mar".
      String str = String.format(Locale.getDefault(), "%1$td %1$tb", cal);
      // An end date is only shown when a start date exists, because this check sits inside the
      // start-date branch.
      if (!item.tour_end_date_raw.isEmpty()) {
        cal.setTimeInMillis(Long.parseLong(item.tour_end_date_raw));
        str += " - " + String.format(Locale.getDefault(), "%1$td-%1$tb", cal);
      }
      addDataItem(inflater, llDatas, R.drawable.ic_data, getString(R.string.catadett_date), str);
    }
    if (!item.tour_duration.isEmpty())
      addDataItem(inflater, llDatas, R.drawable.ic_durata, getString(R.string.catadett_durata), item.tour_duration);
    // The price row needs both the amount and the currency; either one alone is not shown.
    if (!item.tour_price.isEmpty() && !item.tour_price_currency.isEmpty())
      addDataItem(inflater, llDatas, R.drawable.ic_prezzo, getString(R.string.catadett_prezzo), item.tour_price + " " + item.tour_price_currency);
    if (!item.tourmodes.isEmpty())
      addDataItem(inflater, llDatas, R.drawable.ic_tipo, getString(R.string.catadett_tipo), item.tourmodes);
    if (!item.tourbys.isEmpty())
      addDataItem(inflater, llDatas, R.drawable.ic_mezzo, getString(R.string.catadett_mezzo), item.tourbys);
    if(!item.tour_difficulty.isEmpty()) {
      View tmp = inflater.inflate(R.layout.catalogdetail_item, llDatas, false);
      ((ImageView) tmp.findViewById(R.id.imgLeft)).setImageResource(R.drawable.ic_difficolta);
      ((TextView) tmp.findViewById(R.id.txtLeft)).setText(getString(R.string.catadett_diff));
      ((TextView) tmp.findViewById(R.id.txtLeft)).setTypeface(App.fontRobotoLight, Typeface.BOLD);
      // The text value is hidden with GONE so the icon strip takes its place in the row.
      tmp.findViewById(R.id.txtRight).setVisibility(View.GONE);
      tmp.findViewById(R.id.llImgRight).setVisibility(View.VISIBLE);
      // One icon per difficulty level
      LinearLayout llImg = (LinearLayout) tmp.findViewById(R.id.llImgRight);
      // The bound is parsed on each pass. For example, "3" adds three icons, while "0" or a
      // negative value leaves the strip empty but still shows the row. A non-numeric value throws
      // NumberFormatException.
      for(int d=0;d<Integer.parseInt(item.tour_difficulty);d++) {
        ImageView img = new ImageView(getActivity());
        img.setImageResource(R.drawable.ic_lumaca);
        img.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // 42 dp is converted to pixels for both width and height; at a density of 2.0 each icon is
        // 84 px square.
        llImg.addView(img, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, getResources().getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 42, getResources().getDisplayMetrics()));
      }
      // Inflating with a root and no attachToRoot flag attaches the separator straight into
      // llDatas, after the row.
      llDatas.addView(tmp); inflater.inflate(R.layout.catalogdetail_sep, llDatas);
    }
    ((TextView) getView().findViewById(R.id.txtText)).setText(Html.fromHtml(item.description));
    ((TextView) getView().findViewById(R.id.txtText)).setTypeface(App.fontRalewayRegular);
    ((TextView) getView().findViewById(R.id.lblMoreInfo)).setTypeface(App.fontRalewayRegular, Typeface.BOLD);
  }

  /**
   * Add a data item on the datas
   * @param inflater LayoutInflater
   * @param container ViewGroup
   * @param iconLeft Icon
   * @param left Label
   * @param right Text
   */
  private void addDataItem(LayoutInflater inflater, ViewGroup container, int iconLeft, String left, String right) {
    View tmp = inflater.inflate(R.layout.catalogdetail_item, container, false);
    // A zero icon id hides the icon with INVISIBLE rather than GONE, so the label keeps its place
    // and stays aligned with other rows.
    if(iconLeft!=0) ((ImageView)tmp.findViewById(R.id.imgLeft)).setImageResource(iconLeft); else tmp.findViewById(R.id.imgLeft).setVisibility(View.INVISIBLE);
    ((TextView)tmp.findViewById(R.id.txtLeft)).setText(left);
    ((TextView)tmp.findViewById(R.id.txtLeft)).setTypeface(App.fontRobotoLight, Typeface.BOLD);
    ((TextView)tmp.findViewById(R.id.txtRight)).setText(right);
    ((TextView)tmp.findViewById(R.id.txtRight)).setTypeface(App.fontBebas, Typeface.BOLD);
    // Same row-then-separator pattern as the difficulty row, so every data row is followed by one
    // separator.
    container.addView(tmp); inflater.inflate(R.layout.catalogdetail_sep, container);
  }

  /** Click listener **/
  private View.OnClickListener detailListener = new View.OnClickListener() {
    // Opens the item's link in the browser, using the item loaded in onCreate.
    @Override
    public void onClick(View v) { IntentHelper.openWeb(getActivity(), item.link); }
  };
}
