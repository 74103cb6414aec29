/*
 * Builds a tappable list inside the listContent layout: a fixed first row that opens the
 * catalogue, followed by one row per stored service whose localized title is not empty. Each row's
 * tag carries what the shared click listener acts on. The "catalogue" marker swaps in
 * CatalogoListFragment with a back-stack entry, and any other tag is opened as a web address.
 */
package it.drabevan.itineraria.sloways.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.drabevan.itineraria.sloways.R;
import it.drabevan.itineraria.sloways.data.App;
import it.drabevan.itineraria.sloways.data.LocalStorage;
import it.drabevan.libs.midahelpers.ABSHelper;
import it.drabevan.libs.midahelpers.FragmentHelpers;
import it.drabevan.libs.midahelpers.IntentHelper;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ListPageFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.listpage_frag, container, false);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The action bar title is set with a bold Roboto Light face on every creation, so it
		// replaces any title the previous screen left.
		ABSHelper.setTitleWithFont(((ActionBarActivity)getActivity()).getSupportActionBar(), Typeface.create(App.fontRobotoLight, Typeface.BOLD), getString(R.string.proposte_title));
		
		LinearLayout llItems = (LinearLayout)getView().findViewById(R.id.listContent);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View tmp = inflater.inflate(R.layout.listpage_item, llItems, false);
		((TextView)tmp.findViewById(R.id.txtTitle)).setText(R.string.catalogo_title);
		// This marker is what onClick compares against, so a service whose localized link were
		// also "catalogue" would open the catalogue too.
		tmp.setTag("catalogue");
		tmp.setOnClickListener(buttonListener);
		llItems.addView(tmp);
		
		final JSONArray items = LocalStorage.getServices(getActivity());
		for(int i=0; i<items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			// Services whose localized title is missing or empty get no row at all, so the list
			// can be shorter than the stored array.
			if(!StringUtils.isEmpty(LocalStorage.getLocalizedString(item, "title"))) {
				tmp = inflater.inflate(R.layout.listpage_item, llItems, false);
				((TextView)tmp.findViewById(R.id.txtTitle)).setText(LocalStorage.getLocalizedString(item, "title"));
				// The localized link becomes the tag, and onClick passes its string form to the
				// browser helper.
				tmp.setTag(LocalStorage.getLocalizedString(item, "link"));
				tmp.setOnClickListener(buttonListener);
				llItems.addView(tmp);
			}
		}
	}
	
	private View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The literal is on the left so the comparison itself cannot throw on a null tag;
			// every tag other than the marker is treated as a web address.
			if("catalogue".equals(v.getTag()))
				FragmentHelpers.changeFragmentWithBack(getFragmentManager(), new CatalogoListFragment());
			else 
				IntentHelper.openWeb(getActivity(), v.getTag().toString());
		}
	};
}
