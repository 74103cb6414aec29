/*
 * Shows the contact screen: address, email, phone and website, read from LocalStorage.getContatti.
 * The result is a map from "address", "mail", "phone" and "web" to pairs of a title (first) and a
 * value (second). onActivityCreated fills the labels from that map, and the three buttons use the
 * same values to start an email, a call or a web page. An options menu adds an alert action that
 * calls AlertSMSHelper.startAlert, and every onPause calls AlertSMSHelper.stopAlert.
 */
package it.drabevan.itineraria.sloways.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.drabevan.itineraria.sloways.R;
import it.drabevan.itineraria.sloways.data.AlertSMSHelper;
import it.drabevan.itineraria.sloways.data.App;
import it.drabevan.itineraria.sloways.data.LocalStorage;
import it.drabevan.libs.midahelpers.ABSHelper;
import it.drabevan.libs.midahelpers.IntentHelper;

import java.util.Map;

public class ContattiFragment extends Fragment {
  /**
   * Filled in onActivityCreated and read again by the button listener. Each of the four keys must
   * be present, or get(...).first throws a NullPointerException.
   */
  private Map<String, Pair<String,String>> items;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Without this flag onCreateOptionsMenu is never called and the alert item does not appear.
    setHasOptionsMenu(true);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.contatti_frag, container, false);
    // Button clicks
    for(int iR : new int[]{R.id.btEmail, R.id.btPhone, R.id.btWeb}) root.findViewById(iR).setOnClickListener(buttonListener);
    return root;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Title
    ABSHelper.setTitleWithFont(((ActionBarActivity) getActivity()).getSupportActionBar(), Typeface.create(App.fontRobotoLight, Typeface.BOLD), getString(R.string.contatti_title));
    // Contacts list
    items = LocalStorage.getContatti(getActivity());
    // Address
    ((TextView) getView().findViewById(R.id.txtIndTitle)).setText(items.get("address").first);
    ((TextView) getView().findViewById(R.id.txtIndTitle)).setTypeface(App.fontBebas, Typeface.BOLD);
    ((TextView) getView().findViewById(R.id.txtIndText)).setText(items.get("address").second);
    ((TextView) getView().findViewById(R.id.txtIndText)).setTypeface(App.fontRobotoLight);
    // Email
    ((TextView) getView().findViewById(R.id.txtEmailTitle)).setText(items.get("mail").first);
    ((TextView) getView().findViewById(R.id.txtEmailTitle)).setTypeface(App.fontBebas, Typeface.BOLD);
    ((TextView) getView().findViewById(R.id.txtEmailText)).setText(items.get("mail").second);
    ((TextView) getView().findViewById(R.id.txtEmailText)).setTypeface(App.fontRobotoLight);
    // Phone
    ((TextView) getView().findViewById(R.id.txtPhoneTitle)).setText(items.get("phone").first);
    ((TextView) getView().findViewById(R.id.txtPhoneTitle)).setTypeface(App.fontBebas, Typeface.BOLD);
    ((TextView) getView().findViewById(R.id.txtPhoneText)).setText(items.get("phone").second);
    ((TextView) getView().findViewById(R.id.txtPhoneText)).setTypeface(App.fontRobotoLight);
    // Website
    ((TextView) getView().findViewById(R.id.txtWebTitle)).setText(items.get("web").first);
    ((TextView) getView().findViewById(R.id.txtWebTitle)).setTypeface(App.fontBebas, Typeface.BOLD);
    ((TextView) getView().findViewById(R.id.txtWebText)).setText(items.get("web").second);
    ((TextView) getView().findViewById(R.id.txtWebText)).setTypeface(App.fontRobotoLight);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    super.onCreateOptionsMenu(menu, inflater);
    // Adds the alert menu items to the activity's menu.
    inflater.inflate(R.menu.alert, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch(item.getItemId()) {
      case R.id.mnAlert:
        // Returning true marks the item as handled; other ids fall through to the default
        // handling.
        AlertSMSHelper.startAlert(getActivity());
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Paired with startAlert in the menu handler, so leaving or covering this screen always calls
    // stopAlert.
    AlertSMSHelper.stopAlert();
  }

  /** Button click **/
  private View.OnClickListener buttonListener = new View.OnClickListener() {
    public void onClick(View v) {
      // Each button passes the second element (the value, not the title) of its map entry to the
      // matching intent helper.
      switch (v.getId()) {
        case R.id.btEmail:
          IntentHelper.openEmail(getActivity(), items.get("mail").second);
          break;
        case R.id.btPhone:
          // askAndCallNumber is used instead of dialling directly, so the user is asked before the
          // call.
          IntentHelper.askAndCallNumber(getActivity(), items.get("phone").second);
          break;
        case R.id.btWeb:
          IntentHelper.openWeb(getActivity(), items.get("web").second);
          break;
      }
    }
  };
}
