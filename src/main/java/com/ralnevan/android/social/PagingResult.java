package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The paging.
 */
public final class PagingResult {

    /**
     * The start.
     */
    public int start = 0;

    /**
     * The count.
     */
    public int count = 0;

    /**
     * The total.
     */
    public int total = 0;

    /**
     * Creates a PagingResult object from a JSONObject.
     * 
     * @param obj
     *            The JSON representation of a PagingResult object.
     * @return The PagingResult object.
     */
    public static PagingResult createFromJson(JSONObject obj) {
        // obj must be non-null. Missing keys leave the matching field at 0.
        PagingResult pr = new PagingResult();
        pr.setFromJson(obj);
        return pr;
    }

    /**
     * Parses a JSONObject into this PagingResult object.
     * 
     * @param obj
     *            The JSON representation of a PagingResult object.
     */
    public final void setFromJson(JSONObject obj) {
        // optInt gives 0 for a missing or non-numeric key and converts numeric strings, so a reply
        // without paging reads as start 0, count 0, total 0.
        start = obj.optInt("start");
        count = obj.optInt("count");
        total = obj.optInt("total");
    }

    /**
     * Returns a JSONObject representation of a PagingResult object.
     * 
     * @return The JSON representation of a PagingResult object.
     */
    public final JSONObject toJsonObject() {
        JSONObject obj = new JSONObject();

        // Keys are constants and values are ints, so put has nothing to reject here. Any exception
        // is only printed, and the partly filled object is still returned.
        try {
            obj.put("start", start);
            obj.put("count", count);
            obj.put("total", total);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }
}
