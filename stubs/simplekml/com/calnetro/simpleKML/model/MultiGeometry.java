/* Part of the simpleKML stand-in in stubs/: see Serializer. */
package com.calnetro.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

public class MultiGeometry extends Geometry {
	private final List<Geometry> geometryList = new ArrayList<Geometry>();

	public List<Geometry> getGeometryList() { return geometryList; }
}
