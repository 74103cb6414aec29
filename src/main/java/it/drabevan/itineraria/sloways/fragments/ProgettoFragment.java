/*
 * Builds the project screen. It shows a header and a footer picture loaded from assets, then one
 * row per entry of the stored progetto array, with the row type taken from the entry's "type"
 * field. Text entries are rendered as HTML, button entries use the button layout, and link entries
 * reuse the text layout centred and bold. Buttons and links share clickLinkListener, which sends
 * http addresses to the browser and treats any other link as a page key for PageFragment.
 */
package it.drabevan.itineraria.sloways.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import it.drabevan.itineraria.sloways.R;
import it.drabevan.itineraria.sloways.data.App;
import it.drabevan.itineraria.sloways.data.LocalStorage;
import it.drabevan.libs.midahelpers.ABSHelper;
import it.drabevan.libs.midahelpers.FragmentHelpers;
import it.drabevan.libs.midahelpers.IntentHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProgettoFragment extends Fragment {
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.progetto_frag, container, false);
		((TextView)root.findViewById(R.id.txtTitle)).setTypeface(App.fontBebas);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		ABSHelper.setTitleWithFont(((ActionBarActivity)getActivity()).getSupportActionBar(), Typeface.create(App.fontRobotoLight, Typeface.BOLD), getString(R.string.about_us_title));
		
		ImageLoader.getInstance().displayImage("assets://header_progetto.jpg", (ImageView)getView().findViewById(R.id.imgMain));
		ImageLoader.getInstance().displayImage("assets://footer_progetto.jpg", (ImageView)getView().findViewById(R.id.imgFooter));
		
		final JSONArray items = LocalStorage.getProgetto(getActivity());
		LinearLayout llItems = (LinearLayout)getView().findViewById(R.id.listContent);
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		// The row variable lives outside the loop, and each branch that matches assigns a fresh
		// inflated view before the addView at the end.
		View tmp = null;
		for(int i=0; i<items.length(); i++) {
			JSONObject item = items.optJSONObject(i);
			// Only the text branch passes its content through Html.fromHtml; button and link
			// labels are shown as plain localized text.
			if("text".equals(item.optString("type"))) {
				tmp = inflater.inflate(R.layout.progetto_text_item, llItems, false);
				((TextView)tmp.findViewById(R.id.txtText)).setText(Html.fromHtml(LocalStorage.getLocalizedString(item, "text")));
				((TextView)tmp.findViewById(R.id.txtText)).setTypeface(App.fontRalewayRegular);
			} else if("button".equals(item.optString("type"))) {
				tmp = inflater.inflate(R.layout.progetto_button_item, llItems, false);
				((TextView)tmp.findViewById(R.id.txtButton)).setText(LocalStorage.getLocalizedString(item, "text"));
				((TextView)tmp.findViewById(R.id.txtButton)).setTypeface(Typeface.create(App.fontRalewayRegular, Typeface.BOLD));
				// The link is read raw, not localized, so all languages share the same
				// destination.
				tmp.setOnClickListener(clickLinkListener(item.optString("link")));
			} else if("link".equals(item.optString("type"))) {
				tmp = inflater.inflate(R.layout.progetto_text_item, llItems, false);
				((TextView)tmp.findViewById(R.id.txtText)).setGravity(Gravity.CENTER);
				((TextView)tmp.findViewById(R.id.txtText)).setText(LocalStorage.getLocalizedString(item, "text"));
				((TextView)tmp.findViewById(R.id.txtText)).setTypeface(Typeface.create(App.fontRalewayRegular, Typeface.BOLD));
				tmp.setOnClickListener(clickLinkListener(item.optString("link")));
			}
			// Every row is appended in array order, so the stored order is the on-screen order.
			llItems.addView(tmp);
		}
	}
	
	private View.OnClickListener clickLinkListener(final String url) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(url.startsWith("http")) 
					IntentHelper.openWeb(getActivity(), url);
				else
					FragmentHelpers.changeFragmentWithBack(getFragmentManager(), PageFragment.createInstance(url));
			}
		};
	}
}
