/*
 * One trip stage built from a KML line placemark, with its track points in file order; its
 * bounding box can select the POIs lying in the stage's area.
 */
package it.drabevan.itineraria.sloways.data.model;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
 * My Tappa item
 *  - idx+title+text+line (list of points)
 */
public class MyTappaItem implements Serializable
{
	private static final long serialVersionUID = 632615113809518343L;
	
	public String title = "";
	public String text = "";
	/**
	 * Stage number as text, e.g. "3", also used in offline map keys and tile file names.
	 */
	public String idx;
	public List<LatLng> line = new ArrayList<LatLng>();
	
	public BoundingBox getBBox()
	{
		return BoundingBox.fromLatLngs( line );
	}
	
    public static List<MyPOIItem> getPOIsInArea(List<MyPOIItem> source, BoundingBox bbox)
    {
		List<MyPOIItem> res = new ArrayList<MyPOIItem>();
		for(MyPOIItem poi : source) {
			if( bbox.contains(poi.gps) ) {
				res.add(poi);
			}
		}
		return res;
    }
}
