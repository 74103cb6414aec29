/* Part of the simpleKML stand-in in stubs/: see Serializer. */
package com.calnetro.simpleKML.model;

public class Kml {
	private Feature feature;

	public Feature getFeature() { return feature; }

	public void setFeature(Feature feature) { this.feature = feature; }
}
