/*
 * Reads bundled JSON assets, keeps the list of saved trips as one JSON array string in shared
 * preferences, and turns KML files into MyKMLParsed itineraries. Saving a trip means downloading a
 * KML into the external data path, parsing it, and appending a MyTripItem. That item's hash and
 * stage count later drive removal of per-stage offline map flags and tile files. Offline map state
 * lives in boolean preferences keyed by trip hash and stage index. The download dialog starts
 * MapDownloaderService only when the stage has no offline map and the service's currentIntent is
 * null.
 */
package it.drabevan.itineraria.sloways.data;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.util.Pair;
import android.widget.Toast;

import com.calnetro.simpleKML.Serializer;
import com.calnetro.simpleKML.model.Coordinate;
import com.calnetro.simpleKML.model.Document;
import com.calnetro.simpleKML.model.Feature;
import com.calnetro.simpleKML.model.Folder;
import com.calnetro.simpleKML.model.Geometry;
import com.calnetro.simpleKML.model.Kml;
import com.calnetro.simpleKML.model.LineString;
import com.calnetro.simpleKML.model.MultiGeometry;
import com.calnetro.simpleKML.model.Placemark;
import com.calnetro.simpleKML.model.Point;
import com.mapbox.mapboxsdk.geometry.BoundingBox;
import com.mapbox.mapboxsdk.geometry.LatLng;

import it.drabevan.itineraria.sloways.MapDownloaderService;
import it.drabevan.itineraria.sloways.R;
import it.drabevan.itineraria.sloways.data.model.MyKMLParsed;
import it.drabevan.itineraria.sloways.data.model.MyPOIItem;
import it.drabevan.itineraria.sloways.data.model.MyTappaItem;
import it.drabevan.itineraria.sloways.data.model.MyTripItem;
import it.drabevan.libs.midahelpers.InitHelpers;
import it.drabevan.libs.midahelpers.NetworkHelper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocalStorage
{
	/*
	 * Services data
	 */
	public static JSONArray getServices(Context ctx)
	{
		// Stays null when the asset is missing or is not a JSON array, so callers must handle
		// null.
		JSONArray ret = null;
		InputStream in = null;
		try {
			in = ctx.getAssets().open("services.json");
			ret = new JSONArray( IOUtils.toString( in ) );
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// closeQuietly accepts the null stream left by a failed open, so cleanup runs on every
			// path.
			IOUtils.closeQuietly(in);
		}
		return ret;
	}
	
	/*
	 * Info about Itineraria Slow Ways project
	 */
	public static JSONArray getProgetto(Context ctx)
	{
		// Same read-and-parse steps as getServices; null on a missing or malformed asset.
		JSONArray ret = null;
		InputStream in = null;
		try {
			in = ctx.getAssets().open("progetto.json");
			ret = new JSONArray( IOUtils.toString( in ) );
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(in);
		}
		return ret;
	}
	
	/*
	 * Various pages
	 */
	public static JSONObject getPage(Context ctx, String page)
	{
		JSONObject ret = null;
		InputStream in = null;
		// The page name becomes the asset file name, e.g. "about" opens "about.json", and its
		// content must be a JSON object rather than an array.
		try {
			in = ctx.getAssets().open(page+".json");
			ret = new JSONObject( IOUtils.toString( in ) );
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(in);
		}
		return ret;
	}
	
	/*
	 * Contact info
	 */
	public static Map<String,Pair<String,String>> getContatti(Context ctx)
	{
		// Each of the four entries maps a fixed key to a pair of localized title and the item's
		// "key" string, which is empty if absent.
		Map<String,Pair<String,String>> res = new HashMap<String,Pair<String,String>>();
		InputStream in = null;
		try {
			in = ctx.getAssets().open("contatti.json");
			JSONObject items = new JSONObject( IOUtils.toString( in ) );
			
			// getJSONObject throws when a section is missing, which discards the whole map and
			// returns null rather than a partial result.
			JSONObject item = items.getJSONObject("address");
			res.put("address", new Pair<String,String>( LocalStorage.getLocalizedString(item,"title"), item.optString("key")));
			
			item = items.getJSONObject("mail");
			res.put("mail", new Pair<String,String>( LocalStorage.getLocalizedString(item,"title"), item.optString("key")));

			item = items.getJSONObject("phone");
			res.put("phone", new Pair<String,String>( LocalStorage.getLocalizedString(item,"title"), item.optString("key")));

			item = items.getJSONObject("web");
			res.put("web", new Pair<String,String>( LocalStorage.getLocalizedString(item,"title"), item.optString("key")));
		} catch (Exception e) {
			e.printStackTrace();
			res = null;
		} finally {
			IOUtils.closeQuietly(in);
		}
		return res;
	}

	/*
	 * My Trips
	 */
	public static List<MyTripItem> getMyTrips()
	{
		List<MyTripItem> res = new ArrayList<MyTripItem>();
		try {
			// An absent savedTrips preference reads as an empty array.
			JSONArray savedTrips = new JSONArray( App.shPrefs.getString("savedTrips","[]") );
			for(int i=0; i<savedTrips.length(); i++) {
				res.add( new MyTripItem(savedTrips.getJSONObject(i)) );
			}
		} catch (Exception e) {
			// A malformed entry stops the loop, so the returned list holds only the trips parsed
			// before it.
			e.printStackTrace();
		}
		return res;
	}
	
	/*
	 * Download and save new trip
	 */
	public static boolean startDownloadKML(Context ctx, String url)
	{
		// A random name gives each download its own file, and this name becomes the kmlFile
		// recorded for the trip.
		String filename = UUID.randomUUID().toString();
		try {
			// Parsing and saving happen only after downloadFile reports success; true is returned
			// only when both download and parse succeed.
			if(NetworkHelper.downloadFile( url, InitHelpers.getEXTDATAPATH(ctx)+filename )) {
				MyKMLParsed parsed = LocalStorage.parseKML(ctx, filename);
				if(parsed != null) {
					LocalStorage.saveTrip(ctx, filename, parsed);
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Whatever was downloaded is removed when no trip was saved from it.
		new File(InitHelpers.getEXTDATAPATH(ctx)+filename).delete();
		return false;
	}
	
	/**
	 * Parses a KML already under the external data path and saves it; a failed parse saves nothing
	 * and reports nothing.
	 */
	public static void saveTrip(Context ctx, String kmlPath)
	{
		MyKMLParsed myKml = LocalStorage.parseKML(ctx, kmlPath);
		if(myKml != null) {
			LocalStorage.saveTrip(ctx, kmlPath, myKml);
		}
	}
	
	private static void saveTrip(Context ctx, String kmlPath, MyKMLParsed parsed)
	{
		// The hash is a fresh UUID, separate from the KML file name, and it keys the trip's
		// offline maps and its removal.
		MyTripItem item = new MyTripItem();
		item.title = parsed.title;
		item.text = parsed.text;
		item.tappeNum = parsed.tappe.size();
		item.kmlFile = kmlPath;
		item.hash = UUID.randomUUID().toString();
		item.saveTS = System.currentTimeMillis();
		
		try {
			// Read, append and write back the whole array; apply persists in the background while
			// the in-memory value updates at once.
			JSONArray savedTrips = new JSONArray( App.shPrefs.getString("savedTrips","[]") );
			savedTrips.put( item.toJSON() );
			App.shPrefs.edit().putString("savedTrips", savedTrips.toString()).apply();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void removeTrip(Context ctx, MyTripItem item)
	{
		// Remove file named after the trip hash
		new	File(InitHelpers.getEXTDATAPATH(ctx)+item.hash).delete();
		
		// Remove offline maps
		for(int i=1; i<=item.tappeNum; i++) {
			// Map indices are the 1-based stage idx, from 1 to tappeNum; each is cleared in
			// preferences and its "<hash>_<i>.mbtiles" file is deleted.
			LocalStorage.setMapOffline(item.hash, String.valueOf(i), false);
			new File(InitHelpers.getEXTDATAPATH(ctx)+item.hash + "_" + i + ".mbtiles").delete();
		}
		
		// Remove item
		try {
			JSONArray savedTrips = new JSONArray( App.shPrefs.getString("savedTrips","[]") );
			JSONArray newSavedTrips = new JSONArray();
			// Every entry whose hash matches is dropped, so duplicates sharing a hash all go.
			for(int i=0; i<savedTrips.length(); i++) {
				if(!savedTrips.getJSONObject(i).getString("hash").equals(item.hash)) {
					newSavedTrips.put(savedTrips.getJSONObject(i));
				}
			}
			App.shPrefs.edit().putString("savedTrips", newSavedTrips.toString()).apply();
			
			// Reached only when the preference list was rewritten without an exception.
			new File(InitHelpers.getEXTDATAPATH(ctx)+item.kmlFile).delete();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/*
	 * KML file parser to MyKMLParsed class (to make rendering on map easier).
	 * 
	 * - Folder -> Trip (title+text; => single trip)
	 *  - Placemark LineString / MultiGeometry -> Tappa (title+text+line; => multiple tappe)
	 *  - Placemark Point -> POI item (title+text+type; => multiple POIs)
	 */
	public static MyKMLParsed parseKML(Context ctx, String kmlPath)
	{
		final Serializer kmlSerializer = new Serializer();
		MyKMLParsed result = new MyKMLParsed();
		  
		try {
			// kmlPath is relative to the external data path, like the names startDownloadKML
			// writes.
			Kml kml = kmlSerializer.read( new File(InitHelpers.getEXTDATAPATH(ctx)+kmlPath) );
			
			// Expects a Document whose first feature is the trip Folder; any other shape throws a
			// cast or index error and the method returns null.
			Document main = (Document)kml.getFeature();
			Folder mainFolder = (Folder)main.getFeatureList().get(0);
			
			LocalStorage.parseFolder(mainFolder,result);
		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		
		return result;
	}
	
	private static void parseFolder(Folder folder, MyKMLParsed result)
	{
		result.title = folder.getName();
		if(result.title == null) result.title = "";
		
		result.text = folder.getDescription();
		if(result.text == null) result.text = "";
		
		// Only Placemarks directly in this folder are read; nested folders and other features are
		// skipped.
		for(Feature feature : folder.getFeatureList()) {
			if(feature instanceof Placemark) {
				Placemark placemark = (Placemark)feature;
				// Only the first geometry is used, and an empty geometry list throws, making
				// parseKML return null for the whole file.
				Geometry geom = placemark.getGeometryList().get(0);
				
                // Stage numbers are the stage count so far plus one, so points use no numbers:
                // Point, LineString, Point, MultiGeometry gives stages "1" and "2".
                if(geom instanceof Point) {
                	//
                	// MyPOIItem
                	//
                	result.pois.add( parseKMLPoint(feature,geom) );
                	
                } else if(geom instanceof MultiGeometry) {
                	//
                	// MyTappaItem (only the first geometry of the MultiGeometry is used)
                	//
                	result.tappe.add( parseKMLLine(result.tappe.size()+1,feature,((MultiGeometry)geom).getGeometryList().get(0) ));
                	
                } else if(geom instanceof LineString) {
                	//
                	// MyTappaItem
                	//
                	result.tappe.add( parseKMLLine(result.tappe.size()+1,feature,geom) );
                }
			}
		}
	}
	
	private static MyPOIItem parseKMLPoint(Feature feature, Geometry geom)
	{
		MyPOIItem poi = new MyPOIItem();
    	
		poi.title = feature.getName();
    	if(poi.title == null) poi.title = "";
    	
    	poi.text = feature.getDescription();
    	if(poi.text == null) poi.text = "";
    	
    	// The placemark's styleUrl serves as the POI type, empty when absent.
    	poi.type = feature.getStyleUrl();
    	if(poi.type == null) poi.type = "";
    	
    	Point point = (Point)geom;
    	poi.gps = new LatLng( point.getCoordinates().getLatitude(), point.getCoordinates().getLongitude() );
    	
    	return poi;
	}
	
	private static MyTappaItem parseKMLLine(int idx, Feature feature, Geometry line)
	{
		MyTappaItem tappa = new MyTappaItem();
    	
		// idx is the 1-based stage number from parseFolder, kept as text to match the offline map
		// keys.
		tappa.idx = String.valueOf(idx);
		
    	tappa.title = feature.getName();
    	if(tappa.title == null) tappa.title = "";
    	
    	tappa.text = feature.getDescription();
    	if(tappa.text == null) tappa.text = "";
    	
    	// The cast requires a LineString, so a MultiGeometry whose first child is something else
    	// throws and parseKML returns null; points keep file order.
    	for(Coordinate coordinate : ((LineString)line).getCoordinates().getList()) {
    		tappa.line.add( new LatLng(coordinate.getLatitude(), coordinate.getLongitude()) );
    	}
    	
    	return tappa;
	}
	
	/*
	 * Offline maps
	 */
	public static boolean isMapOffline(Context ctx, String hash, String idx)
	{
		// The key has the form map_<hash>_<idx>, e.g. hash "abc" and idx "2" give "map_abc_2";
		// unset keys read as false.
		return App.shPrefs.getBoolean("map_"+hash+"_"+idx, false);
	}
	
	public static void setMapOffline(String hash, String idx, boolean value)
	{
		App.shPrefs.edit().putBoolean("map_"+hash+"_"+idx, value).apply();
	}
	
	public static void startMapDownloadDialog(final Context ctx, final String hash, final String idx, final BoundingBox bbox)
	{
		// Checks run in order: an existing offline map, then a non-null currentIntent in
		// MapDownloaderService, and only then the confirmation dialog.
		if(isMapOffline(ctx,hash,idx)) {
			Toast.makeText(ctx, R.string.map_offline_already, Toast.LENGTH_LONG).show();
			
		} else if(MapDownloaderService.currentIntent != null) {
			Toast.makeText(ctx, R.string.map_offline_already_doing, Toast.LENGTH_LONG).show();
			
		} else {
	        // Dialog
	        AlertDialog dia = new AlertDialog.Builder(ctx)
	                .setTitle(R.string.map_download)
	                .setMessage(R.string.dialog_map_message)
	                .setNegativeButton(android.R.string.no, null)
	                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	                	{
	                		public void onClick(DialogInterface dialog, int which)
	                		{
	                			// The bbox, trip hash and stage idx travel with the Mapbox id and
	                			// token in one argument bundle.
	                			Intent i = new Intent(ctx, MapDownloaderService.class);
	                			i.putExtra(MapDownloaderService.BUNDLE_ARGS,
	                					MapDownloaderService.forgeArguments(4,15,bbox, hash, idx, AppConfig.MAPBOX_ID, AppConfig.MAPBOX_TOKEN));
	                			ctx.startService(i);
	                			
	                		    Toast.makeText(ctx, R.string.map_download_start, Toast.LENGTH_LONG).show();
	                		}
	                	}).create();
	        dia.show();
		}
	}
	
	/*
	 * Get localized string
	 */
	@SuppressLint("DefaultLocale")
	public static String getLocalizedString(JSONObject obj, String key)
	{
		String s = "";
		try {
			// The value is a nested object keyed by upper-case locale code, e.g. locale "it" reads
			// "IT"; any missing piece yields an empty string.
			s = obj.getJSONObject(key).getString( App.actualLocale.toUpperCase() );
		} catch (Exception e) {}
		return s;
	}
}
