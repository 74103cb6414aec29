/*
 * One point of interest from a KML Point placemark: name, description, styleUrl type and position.
 */
package it.drabevan.itineraria.sloways.data.model;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.io.Serializable;

public class MyPOIItem implements Serializable
{
	private static final long serialVersionUID = -7498073955937435616L;

	public String title = "";
	public String text = "";
	public LatLng gps = null;
	public String type = "";
}
