/*
 * Shows one point of interest. onCreate reads the MyPOIItem from the "item" argument, and
 * onActivityCreated writes its title and HTML body into the inflated view.
 */
package it.drabevan.itineraria.sloways.fragments.my;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import it.drabevan.itineraria.sloways.R;
import it.drabevan.itineraria.sloways.data.App;
import it.drabevan.itineraria.sloways.data.model.MyPOIItem;
import it.drabevan.libs.midahelpers.ABSHelper;

/**
 * Fragment with POI detail
 */
public class POIDettFragment extends Fragment {

    // DATA
    private MyPOIItem item;

    // CONSTRUCTOR & PERSISTENCE

    /**
     * On create
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The caller must supply an arguments Bundle holding a MyPOIItem under "item"; a missing
        // bundle throws here, and a missing entry fails later at item.title.
        item = (MyPOIItem)getArguments().get("item");
    }

    /**
     * On create view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View root = inflater.inflate(R.layout.mypoidetail_frag, container, false);

        return root;
    }

    // LIFECYCLE

    /**
     * Activity created
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Once the action bar title is set, the body is parsed with Html.fromHtml, and
        // LinkMovementMethod makes the links inside it respond to taps.
        ABSHelper.setTitleWithFont(((ActionBarActivity)getActivity()).getSupportActionBar(), Typeface.create(App.fontRobotoLight, Typeface.BOLD), getString(R.string.poi));

        ((TextView)getView().findViewById(R.id.txtTitle)).setText(item.title);
        ((TextView)getView().findViewById(R.id.txtTitle)).setTypeface(App.fontBebas, Typeface.BOLD);

        ((TextView)getView().findViewById(R.id.txtText)).setText(Html.fromHtml(item.text));
        ((TextView)getView().findViewById(R.id.txtText)).setMovementMethod(new LinkMovementMethod());
        ((TextView)getView().findViewById(R.id.txtText)).setTypeface(App.fontRalewayRegular);
    }
}
