/*
 * Metadata for one saved trip as kept in the savedTrips preference array, converted to and from a
 * JSONObject under the same six keys.
 */
package it.drabevan.itineraria.sloways.data.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONObject;

public class MyTripItem implements Serializable
{
	private static final long serialVersionUID = 7425684726828466214L;
	
	public String title = "";
	public String text = "";
	public String hash = null;
	public String kmlFile = null;
	public long saveTS = 0;
	/**
	 * -1 until set, while the JSON constructor reads a missing key as 0.
	 */
	public int tappeNum = -1;
	
	public MyTripItem() {}
	
	public MyTripItem(JSONObject source) {
		// An absent key becomes an empty string through optString, never null.
		this.hash = source.optString("hash");
		this.title = source.optString("title");
		this.text = source.optString("text");
		this.kmlFile = source.optString("kmlFile");
		this.saveTS = source.optLong("saveTS");
		this.tappeNum = source.optInt("tappeNum");
	}
	
	public JSONObject toJSON() {
		JSONObject ret = null;
		try {
			ret = new JSONObject();
			ret.put("hash",this.hash);
			ret.put("title",this.title);
			ret.put("text",this.text);
			ret.put("kmlFile",this.kmlFile);
			ret.put("saveTS",this.saveTS);
			ret.put("tappeNum",this.tappeNum);
		} catch (Exception e) {
			e.printStackTrace();
			ret = null;
		}
		return ret;
	}
	
	public Calendar getAddedCalendar() {
		Calendar cal = new GregorianCalendar();
		// saveTS holds epoch milliseconds from System.currentTimeMillis.
		cal.setTimeInMillis(this.saveTS);
		return cal;
	}
}
