/* Part of the simpleKML stand-in in stubs/: see Serializer. */
package com.calnetro.simpleKML.model;

/** One KML tuple, written longitude first. */
public class Coordinate {
	private final double longitude, latitude;

	public Coordinate(double longitude, double latitude) {
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public double getLongitude() { return longitude; }

	public double getLatitude() { return latitude; }
}
