package it.drabevan.itineraria.sloways.data;

import it.drabevan.itineraria.sloways.R;

import java.util.Arrays;

/**
 * Addresses, bundled trips and map styles. The server addresses are settings: the system
 * properties named below override them.
 */
public class AppConfig {

	/** Languages of the localized assets, the fallback first. */
	public static final String[] LOCALES = {"en", "it"};

	public static final String MAPBOX_ID = "mapbox.run-bike-hike";
	public static String MAPBOX_TOKEN = System.getProperty("app.mapbox_token", "");

	/** Site that publishes the catalogue feeds. */
	public static String BASE_URL = System.getProperty("app.base_url", "http://127.0.0.1:8080/");

	/** Feed of one catalogue tab: "piedi" (walking) or "bici" (cycling). */
	public static String getRSS(String type) {
		return "rss/" + type + ".xml";
	}

	/** Bundled trips, under ASSETS_KML_PATH. */
	public static final String ASSETS_KML_PATH = "kml/";

	public static String[] INCLUDED_KMLs() {
		return new String[]{"viaggio_esempio.kml"};
	}

	/** True for a trip deployed from the bundled KMLs, which a new version deploys again. */
	public static boolean isOldKMLs(String kmlFile) {
		return Arrays.asList(INCLUDED_KMLs()).contains(kmlFile);
	}

	public static int getPOIIconForStyle(String style) {
		if ("#dormire".equals(style)) return R.drawable.ic_poi_dormire;
		if ("#mangiare".equals(style)) return R.drawable.ic_poi_mangiare;
		return R.drawable.ic_poi;
	}

	public static int getMapMarkerForStyle(String style) {
		if ("#dormire".equals(style)) return R.drawable.marker_dormire;
		if ("#mangiare".equals(style)) return R.drawable.marker_mangiare;
		return R.drawable.marker_poi;
	}
}
