package com.ralnevan.android.iab;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the orders out of the signed data of a PURCHASE_STATE_CHANGED broadcast:
 * {"nonce":..,"orders":[{"notificationId":..,"orderId":..,"packageName":..,"productId":..,
 * "purchaseTime":..,"purchaseState":..,"developerPayload":..}]}.
 */
public final class PurchaseParser {

    /**
     * One order. A field missing from the order is null.
     */
    public static final class Purchase {
        public String orderId;
        public String productId;
        public String notificationId;
        public String developerPayload;
    }

    /**
     * Returns null when the signed data is not JSON; data without "orders" gives an empty list.
     */
    public static ArrayList<Purchase> parse(String signedData) {
        try {
            JSONObject json = new JSONObject(signedData);
            ArrayList<Purchase> purchases = new ArrayList<Purchase>();
            // optJSONArray returns null when "orders" is missing or is not an array, and both
            // cases give an empty list.
            JSONArray orders = json.optJSONArray("orders");
            if (orders != null) {
                for (int i = 0; i < orders.length(); i++) {
                    // An order that is not an object throws here, which makes the whole parse
                    // return null, not just skip that order.
                    JSONObject order = orders.getJSONObject(i);
                    Purchase purchase = new Purchase();
                    // A null fallback keeps a missing field null rather than turning it into an
                    // empty string.
                    purchase.orderId = order.optString("orderId", null);
                    purchase.productId = order.optString("productId", null);
                    purchase.notificationId = order.optString("notificationId", null);
                    purchase.developerPayload = order.optString("developerPayload", null);
                    purchases.add(purchase);
                }
            }
            return purchases;
        } catch (JSONException e) {
            return null;
        }
    }
}
