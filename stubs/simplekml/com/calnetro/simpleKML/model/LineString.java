/* Part of the simpleKML stand-in in stubs/: see Serializer. */
package com.calnetro.simpleKML.model;

public class LineString extends Geometry {
	private final Coordinates coordinates;

	public LineString(Coordinates coordinates) { this.coordinates = coordinates; }

	public Coordinates getCoordinates() { return coordinates; }
}
