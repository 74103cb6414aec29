/* Part of the simpleKML stand-in in stubs/: see Serializer. */
package com.calnetro.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

public class Placemark extends Feature {
	private final List<Geometry> geometryList = new ArrayList<Geometry>();

	public List<Geometry> getGeometryList() { return geometryList; }
}
