/* Part of the simpleKML stand-in in stubs/: see Serializer. */
package com.calnetro.simpleKML.model;

import java.util.ArrayList;
import java.util.List;

public class Folder extends Feature {
	private final List<Feature> featureList = new ArrayList<Feature>();

	public List<Feature> getFeatureList() { return featureList; }
}
