package it.drabevan.libs.midamapbox.cluster;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.overlay.ItemizedOverlay;
import com.mapbox.mapboxsdk.overlay.Marker;
import com.mapbox.mapboxsdk.views.InfoWindow;
import com.mapbox.mapboxsdk.views.MapView;
import com.mapbox.mapboxsdk.views.safecanvas.ISafeCanvas;
import com.mapbox.mapboxsdk.views.util.Projection;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Overlay that groups its markers by a grid laid on the map pixels of the current zoom: markers
 * in the same cell of gridSize pixels form a group. A lone marker is drawn and tapped as itself
 * (its own tooltip opens); a group is drawn as one cluster marker, the cluster icon with the
 * count written on it, whose tap opens the cluster bubble. The cluster marker's related object is
 * the List&lt;Marker&gt; of its group, for the bubble to list.
 */
public class GridMarkerClusterer extends ItemizedOverlay {

	// All markers added
	protected final List<Marker> items = new ArrayList<Marker>();
	// What is shown at the zoom of the last grouping: lone markers and cluster markers
	protected final List<Marker> shown = new ArrayList<Marker>();

	protected final BitmapDrawable clusterIcon;
	protected final PointF anchor;
	protected final PointF textAnchor;
	protected final int gridSize;
	protected final Paint textPaint;
	protected final InfoWindow clusterBubble;

	// Projection zoom of the last grouping, NaN when it must be done again
	private float groupedZoom = Float.NaN;

	/**
	 * anchor: point of the cluster icon put on the group's position, as a fraction of the icon;
	 * textAnchor: top centre of the count, as a fraction of the icon.
	 */
	public GridMarkerClusterer(BitmapDrawable clusterIcon, PointF anchor, PointF textAnchor, int gridSize, Paint textPaint, InfoWindow clusterBubble) {
		this.clusterIcon = clusterIcon;
		this.anchor = anchor;
		this.textAnchor = textAnchor;
		this.gridSize = gridSize;
		this.textPaint = textPaint;
		this.clusterBubble = clusterBubble;
	}

	public void addItem(Marker m) {
		items.add(m);
		groupedZoom = Float.NaN;
	}

	/**
	 * Groups the markers by grid cell at the map's current zoom
	 */
	protected void group(MapView mapView) {
		Projection pj = mapView.getProjection();
		Map<Point, List<Marker>> cells = new LinkedHashMap<Point, List<Marker>>();
		PointF px = new PointF();

		for (Marker m : items) {
			pj.toMapPixels(m.getPoint(), px);
			Point cell = new Point((int)Math.floor(px.x / gridSize), (int)Math.floor(px.y / gridSize));
			List<Marker> cellItems = cells.get(cell);
			if (cellItems == null) {
				cellItems = new ArrayList<Marker>();
				cells.put(cell, cellItems);
			}
			cellItems.add(m);
		}

		shown.clear();
		for (List<Marker> cellItems : cells.values()) {
			shown.add(cellItems.size() == 1 ? cellItems.get(0) : buildClusterMarker(cellItems, mapView));
		}
		populate();
		groupedZoom = pj.getZoomLevel();
	}

	/**
	 * One marker for a group: at the centre of its markers, with the count on the cluster icon
	 */
	protected Marker buildClusterMarker(List<Marker> group, MapView mapView) {
		List<LatLng> points = new ArrayList<LatLng>();
		for (Marker m : group) {
			points.add(m.getPoint());
		}
		String count = String.valueOf(group.size());

		// The count is drawn into a copy of the icon
		Bitmap bmp = clusterIcon.getBitmap().copy(Bitmap.Config.ARGB_8888, true);
		new Canvas(bmp).drawText(count, textAnchor.x * bmp.getWidth(), textAnchor.y * bmp.getHeight() - textPaint.ascent(), textPaint);

		// The title makes the marker have content, so that its bubble opens
		Marker c = new Marker(mapView, count, "", BoundingBox.fromLatLngs(points).getCenter());
		c.setMarker(new BitmapDrawable(mapView.getResources(), bmp));
		c.setAnchor(anchor);
		c.setRelatedObject(group);
		c.setToolTip(clusterBubble);
		return c;
	}

	@Override
	protected Marker createItem(int i) {
		return shown.get(i);
	}

	@Override
	public int size() {
		return shown.size();
	}

	/**
	 * Draw: groups again first when the zoom changed
	 */
	@Override
	protected void drawSafe(ISafeCanvas canvas, MapView mapView, boolean shadow) {
		if (mapView.getProjection().getZoomLevel() != groupedZoom) {
			group(mapView);
		}
		super.drawSafe(canvas, mapView, shadow);
	}

	/**
	 * Tap: the first shown marker hit opens its tooltip
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		for (int i = 0; i < size(); i++) {
			if (markerHitTest(getItem(i), mapView.getProjection(), e.getX(), e.getY())) {
				mapView.selectMarker(getItem(i));
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean onSnapToItem(int x, int y, Point snapPoint, MapView mapView) {
		return false;
	}
}
