package it.drabevan.itineraria.sloways.components;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.overlay.Overlay;
import com.mapbox.mapboxsdk.overlay.UserLocationOverlay;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;

import java.util.ArrayList;
import java.util.List;

/**
 * Map filled by a listener: its overlays and the area to fit, refreshed on demand.
 */
public class MidaMapView extends MapView {

	public interface MidaMapListener {
		void toggleProgress(boolean show);
		/** The overlays to show and the area that centerContent fits */
		Pair<List<Overlay>, List<LatLng>> populateMap(MidaMapView mapV);
		/** Centre and zoom to start from, or null */
		Pair<LatLng, Float> getLastCenter();
		/** A mini map does not move: a touch calls onMiniMapTouch */
		boolean isMiniMap();
		void onMiniMapTouch();
	}

	public interface BubbleCallback {
		void onClick(View v, Object relatedObject);
	}

	private MidaMapListener listener;
	// What the last populateMap gave
	private List<Overlay> overlays = new ArrayList<Overlay>();
	private List<LatLng> area = new ArrayList<LatLng>();

	public MidaMapView(Context ctx, MidaMapListener listener, String hash, String idx, LatLng start) {
		super(ctx);
		this.listener = listener;

		MapHelper.setMapTileSource(this, MapHelper.defaultMapLayer, hash, idx);

		Pair<LatLng, Float> last = listener.getLastCenter();
		if (last != null) {
			setCenter(last.first);
			setZoom(last.second);
		} else {
			setCenter(start);
		}
	}

	/**
	 * Replaces the overlays with the ones the listener gives
	 */
	public void refreshMap() {
		listener.toggleProgress(true);

		Pair<List<Overlay>, List<LatLng>> res = listener.populateMap(this);

		// The old markers go, and the bubble of one with them
		closeCurrentTooltip();
		for (Overlay o : overlays) {
			removeOverlay(o);
		}
		overlays = res.first;
		for (Overlay o : overlays) {
			addOverlay(o);
		}
		area = res.second;

		listener.toggleProgress(false);
	}

	/**
	 * Fits the view to the area
	 */
	public void centerContent() {
		if (!area.isEmpty()) {
			zoomToBoundingBox(BoundingBox.fromLatLngs(area), true);
		}
	}

	/**
	 * Shows the user's position and keeps it centred
	 */
	public void gotoLocation() {
		setUserLocationEnabled(true);
		setUserLocationTrackingMode(UserLocationOverlay.TrackingMode.FOLLOW);
		goToUserLocation(true);
	}

	public void onResume() {
		if (getUserLocationOverlay() != null) {
			getUserLocationOverlay().enableMyLocation();
		}
	}

	public void onPause() {
		if (getUserLocationOverlay() != null) {
			getUserLocationOverlay().disableMyLocation();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (listener.isMiniMap()) {
			if (ev.getAction() == MotionEvent.ACTION_UP) {
				listener.onMiniMapTouch();
			}
			return true;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * Bubble with the marker's title and description: a tap gives cb the marker's related object
	 */
	public InfoWindow generateBubble(final BubbleCallback cb) {
		final InfoWindow bubble = new InfoWindow(com.mapbox.mapboxsdk.R.layout.tooltip, this);

		// A click instead of the default touch, which only closes
		bubble.setOnTouchListener(null);
		bubble.getView().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Object obj = bubble.getBoundMarker().getRelatedObject();
				bubble.close();
				cb.onClick(v, obj);
			}
		});

		return bubble;
	}

	/**
	 * Bubble of a cluster marker, whose related object is the list of its markers: one row per
	 * marker with its title; a tap on a row gives cb that marker's related object
	 */
	public InfoWindow generateMultiBubble(final BubbleCallback cb) {
		final Context ctx = getContext();
		final int pad = (int)(5 * getResources().getDisplayMetrics().density);

		final LinearLayout rows = new LinearLayout(ctx);
		rows.setOrientation(LinearLayout.VERTICAL);
		rows.setBackgroundColor(Color.WHITE);
		rows.setPadding(pad, 0, pad, 0);

		return new InfoWindow(rows, this) {
			@Override
			public void onOpen(Marker cluster) {
				rows.removeAllViews();
				for (final Marker m : (List<Marker>)cluster.getRelatedObject()) {
					TextView row = new TextView(ctx);
					row.setText(m.getTitle());
					row.setTextColor(Color.BLACK);
					row.setTextSize(18);
					row.setPadding(0, pad, 0, pad);
					row.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							close();
							cb.onClick(v, m.getRelatedObject());
						}
					});
					rows.addView(row);
				}
			}
		};
	}
}
