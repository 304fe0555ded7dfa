/*
 * Parses a JSON SKU-details string into fields, keeping the raw JSON for toString; the
 * one-argument constructor defaults the item type to "inapp".
 */
package com.lorsavia.android.SoundAndPicture.ecommerce.googleplay;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String itemType;
	String sku;
	String type;
	String price;
	String title;
	String description;
	String json;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		this("inapp", jsonSkuDetails);
	}

	public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
		this.itemType = itemType;
		this.json = jsonSkuDetails;
		// Only malformed JSON throws JSONException; a missing key does not throw, because
		// optString is used for every field.
		JSONObject o = new JSONObject(json);
		sku = o.optString("productId");
		type = o.optString("type");
		price = o.optString("price");
		title = o.optString("title");
		description = o.optString("description");
	}

	public String getSku() { return sku; }
	public String getType() { return type; }
	public String getPrice() { return price; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }

	@Override
	public String toString() {
		// Prints the raw JSON instead of the parsed fields.
		return "SkuDetails:" + json;
	}
}
