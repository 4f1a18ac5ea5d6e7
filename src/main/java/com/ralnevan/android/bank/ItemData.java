/*
 * ItemData holds one Bank/Inventory item as plain fields (id, name, integer price, description,
 * image URL) and converts it to and from org.json objects. setFromJson and toJsonObject use the
 * same five keys, so an object written by one can be read back by the other. Fields start as empty
 * strings or zero, and createFromJson simply builds a new instance and fills it through
 * setFromJson.
 */
package com.ralnevan.android.bank;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The class {@code ItemData} describes the item data for items in the
 * Bank/Inventory.
 * 
 */
public final class ItemData {
	String id = "";
	String name = "";
	int price = 0;
	String description = "";
	String imageUrl = "";

	public final String getId() {
		return id;
	}

	public final void setId(String id) {
		this.id = id;
	}

	public final String getName() {
		return name;
	}

	public final void setName(String name) {
		this.name = name;
	}

	public final int getPrice() {
		return price;
	}

	public final void setPrice(int price) {
		this.price = price;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String description) {
		this.description = description;
	}

	public final String getImageUrl() {
		return imageUrl;
	}

	public final void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public static ItemData createFromJson(JSONObject jobj) {
		ItemData itemData = new ItemData();
		itemData.setFromJson(jobj);
		return itemData;
	}

	/**
	 * optString yields an empty string and optInt yields 0 for a missing key, so absent fields
	 * come back as "" or 0. A null jobj throws NullPointerException at the first call.
	 */
	public final void setFromJson(JSONObject jobj) {
		this.setId(jobj.optString("id"));
		this.setName(jobj.optString("name"));
		this.setPrice(jobj.optInt("price"));
		this.setDescription(jobj.optString("description"));
		this.setImageUrl(jobj.optString("imageUrl"));
	}

	/**
	 * put only throws JSONException for a null key or a non-finite number, neither possible with
	 * these fields, so the catch just prints the trace and the method still returns the object.
	 */
	public final JSONObject toJsonObject() {
		JSONObject jobj = new JSONObject();
		try {
			jobj.put("id", this.getId());
			jobj.put("name", this.getName());
			jobj.put("price", this.getPrice());
			jobj.put("description", this.getDescription());
			jobj.put("imageUrl", this.getImageUrl());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jobj;
	}
}
