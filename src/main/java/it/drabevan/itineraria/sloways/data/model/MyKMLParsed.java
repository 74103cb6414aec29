package it.drabevan.itineraria.sloways.data.model;

import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/*
 * My own KML parsed version
 * (for the KML file as an itinerary as Sloways intends)
 *
 * It's a folder with N placemark point and a placemark line string...
 *
 * (see LocalStorage::parseKML)
 */
public class MyKMLParsed implements Serializable
{
	/**
	 * Fields default to "" and empty lists, so a result that parsed no features still has no null
	 * fields.
	 */
	private static final long serialVersionUID = 4358336412724496902L;

	public String title = "";
	public String text = "";
	public List<MyTappaItem> tappe = new ArrayList<MyTappaItem>();
	public List<MyPOIItem> pois = new ArrayList<MyPOIItem>();
	
	/**
	 * Covers POI positions only; tappa lines are not included.
	 */
	public BoundingBox getPOIsBBox()
	{
		List<LatLng> res = new ArrayList<LatLng>();
		for(MyPOIItem poi : pois) {
			res.add( poi.gps );
		}
		return BoundingBox.fromLatLngs( res );
	}
}
