/*
 * Shows the home menu. onCreateView wires four buttons and sets the label fonts, and
 * onActivityCreated makes the action bar visible and sets its title to the app name. Each button
 * replaces this screen with another fragment through changeFragmentWithBack, so the back key
 * returns here.
 */
package it.drabevan.itineraria.sloways.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.drabevan.itineraria.sloways.R;
import it.drabevan.itineraria.sloways.data.App;
import it.drabevan.itineraria.sloways.fragments.my.MieiViaggiListFragment;
import it.drabevan.libs.midahelpers.ABSHelper;
import it.drabevan.libs.midahelpers.FragmentHelpers;

public class HomeFragment extends Fragment {
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.home_frag, container, false);
    // Button clicks
    for(int iR : new int[]{R.id.btCatalogo, R.id.btContatti, R.id.btMyTrip, R.id.btProgetto}) root.findViewById(iR).setOnClickListener(buttonListener);
    // Typeface
    for(int iR : new int[]{R.id.lblProgetto, R.id.lblNostriViaggi, R.id.lblContatti, R.id.lblMieiViaggi}) ((TextView)root.findViewById(iR)).setTypeface(App.fontBebas);
    return root;
  }
  
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    ((ActionBarActivity) getActivity()).getSupportActionBar().show();
    ABSHelper.setTitleWithFont(((ActionBarActivity) getActivity()).getSupportActionBar(), App.fontBebas, getString(R.string.app_name));
  }

  /** Button click **/
  private View.OnClickListener buttonListener = new View.OnClickListener() {
    public void onClick(View v) {
      // The ids match the four buttons wired in onCreateView. Each case builds a new fragment
      // instance, so each visit starts with fresh fragment state.
      switch (v.getId()) {
        case R.id.btMyTrip:
          FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new MieiViaggiListFragment());
          break;
        case R.id.btCatalogo:
          FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new ListPageFragment());
          break;
        case R.id.btProgetto:
          FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new ProgettoFragment());
          break;
        case R.id.btContatti:
          FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new ContattiFragment());
          break;
      }
    }
  };
}
