/*
 * Pairs an integer code with a text description and converts to and from JSON under the keys
 * "code" and "description"; JNIProxy builds one for each error the engine reports.
 */
package com.ralnevan.android;

import org.json.JSONException;
import org.json.JSONObject;

public class Error {
	private int code;
	private String description;
	
	public Error() {}
	public Error(int code, String description) {
		this.code = code;
		this.description = description;
	}
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	
	public static Error createFromJson(JSONObject jsonObject) {
		Error error = new Error();
		error.setFromJson(jsonObject);
		return error;
	}
	
	public void setFromJson(JSONObject jsonObject){
		// optDouble gives NaN when "code" is absent and the cast turns NaN into 0, so a missing
		// code reads as 0 and 4.7 as 4; a missing description reads as an empty string.
		setCode((int)jsonObject.optDouble("code"));
		setDescription(jsonObject.optString("description"));
	}
	
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try {
			json.put("code", this.getCode());
			json.put("description", this.getDescription());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	
	@Override
	public String toString() {
		return Integer.toString(this.getCode()) + ":" + this.getDescription();
	}
	
	
}
