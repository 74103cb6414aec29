/*
 * Shows one static page from local storage, chosen by a key that must be passed through
 * createInstance. It reuses the progetto_frag layout with both images hidden. In onActivityCreated
 * it fills the title and a single body row, both rendered from HTML. ProgettoFragment opens it for
 * links that do not start with "http".
 */
package it.drabevan.itineraria.sloways.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.drabevan.itineraria.sloways.R;
import it.drabevan.itineraria.sloways.data.App;
import it.drabevan.itineraria.sloways.data.LocalStorage;
import it.drabevan.libs.midahelpers.ABSHelper;

import org.json.JSONObject;

public class PageFragment extends Fragment {
	/**
	 * Filled from the arguments in onActivityCreated, so it is only usable after that callback has
	 * run.
	 */
	private String page;
	
	/**
	 * The page key is kept in the arguments, so a fragment recreated by the system keeps it.
	 */
	public static PageFragment createInstance(String page) {
		PageFragment frg = new PageFragment();
		Bundle b = new Bundle();
		b.putString("page", page);
		frg.setArguments(b);
		return frg;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.progetto_frag, container, false);
		// The header and footer images of the shared layout are hidden because a plain page has no
		// pictures.
		root.findViewById(R.id.imgMain).setVisibility(View.GONE);
		root.findViewById(R.id.imgFooter).setVisibility(View.GONE);
		((TextView)root.findViewById(R.id.txtTitle)).setTypeface(App.fontBebas);
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A fragment built without createInstance has no arguments, and getArguments() then
		// returns null, so this line would throw.
		page = getArguments().getString("page");
		// This uses the same about-us title string as ProgettoFragment, so every page opened from
		// there keeps that heading.
		ABSHelper.setTitleWithFont(((ActionBarActivity)getActivity()).getSupportActionBar(), Typeface.create(App.fontRobotoLight, Typeface.BOLD), getString(R.string.about_us_title));
		
		JSONObject item = LocalStorage.getPage(getActivity(), page);
		((TextView)getView().findViewById(R.id.txtTitle)).setText(Html.fromHtml(LocalStorage.getLocalizedString(item, "title")));
		
		LinearLayout llItems = (LinearLayout)getView().findViewById(R.id.listContent);
		// Inflating with the parent but without attaching gives the row the list's layout params,
		// and the addView below does the actual attach.
		View tmp = LayoutInflater.from(getActivity()).inflate(R.layout.progetto_text_item, llItems, false);
		((TextView)tmp.findViewById(R.id.txtText)).setText(Html.fromHtml(LocalStorage.getLocalizedString(item, "text")));
		((TextView)tmp.findViewById(R.id.txtText)).setTypeface(App.fontRalewayRegular);
		llItems.addView(tmp);
	}
}
