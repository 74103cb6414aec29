/* Part of the simpleKML stand-in in stubs/: see Serializer. */
package com.calnetro.simpleKML.model;

public abstract class Feature {
	/**
	 * Only these three fields are kept; the simpleKML Feature also carries further KML feature
	 * fields such as visibility.
	 */
	private String name, description, styleUrl;

	public String getName() { return name; }

	public void setName(String name) { this.name = name; }

	public String getDescription() { return description; }

	public void setDescription(String description) { this.description = description; }

	public String getStyleUrl() { return styleUrl; }

	public void setStyleUrl(String styleUrl) { this.styleUrl = styleUrl; }
}
