/* Part of the simpleKML stand-in in stubs/: see Serializer. */
package com.calnetro.simpleKML.model;

public class Point extends Geometry {
	private final Coordinate coordinates;

	public Point(Coordinate coordinates) { this.coordinates = coordinates; }

	public Coordinate getCoordinates() { return coordinates; }
}
