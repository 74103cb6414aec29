/* Part of the simpleKML stand-in in stubs/: see Serializer. */
package com.calnetro.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

/** The ordered coordinate tuples of a line. */
public class Coordinates {
	private final List<Coordinate> list = new ArrayList<Coordinate>();

	public List<Coordinate> getList() { return list; }
}
