/*
 * Plain holder for one feed entry and its tour details, all kept as strings that default to empty,
 * including the raw start and end dates, price and currency.
 */
package it.drabevan.itineraria.sloways.data.model;

import java.io.Serializable;

public class RSSItem implements Serializable
{
	private static final long serialVersionUID = -6184520161799677874L;

	public String title = "";
	public String description = "";
	public String link = "";
	public String image_url = "";
	public String tour_difficulty = "";
	public String tour_code = "";
	public String tour_price = "";
	public String tour_price_currency = "";
	public String tour_start_date_raw = "";
	public String tour_end_date_raw = "";
	public String tour_duration = "";
	public String zones = "";
	public String tourbys = "";
	public String attributes = "";
	public String tourmodes = "";
}
