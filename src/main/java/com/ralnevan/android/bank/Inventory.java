package com.ralnevan.android.bank;

import android.util.Log;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.usbilling.InventoryItems;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.ObjectRegistry;

import org.json.JSONObject;

/**
 * 
 * The class {@code Bank.Inventory} provides interfaces to retrieve inventory
 * from the user.
 * 
 */
public final class Inventory {
    /**
     * Get details for a particular inventory item.
     *
     * @param itemId item ID to retrieve from the inventory.
     * @param complete The callback to be invoked when the request is complete
	 * regardless of success or failure.
     */
    public static void getItem(String itemId, final Inventory.OnGetItemComplete complete) {
    	// The US region hands the callback to the usbilling implementation. Otherwise it is
    	// registered and the request goes through JNI.
    	if (RalnevanPlatform.getInstance().isRegionUS()) {
    		InventoryItems.getItem(itemId, complete);
    	} else {
			// The registry id goes out as request_id, a decimal string. If serialization fails,
			// only a log line is written and the callback is not called.
			int requestId = ObjectRegistry.getInstance().add(complete);
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("request_id", Integer.toString(requestId));
				jobj.put("namespace", "Bank.Inventory");
				// The method is the SocialAPIs ordinal, so the order of that enum is part of the
				// request format.
				jobj.put("method", JNIProxy.SocialAPIs.BANK_INVENTORY_GET_ITEM.ordinal());
				jobj.put("item_id", itemId);
				Logger.verbose("Inventory", "sending social api request:"+jobj.toString());
				JNIProxy.sendSocialAPIRequest(jobj.toString());
			} catch (Exception e) {
				Log.e("Inventory", "json serialize error:" + e.getMessage());
			}
		}
    }

    /**
     * Callback that indicates completion of a get item request
     */
    public interface OnGetItemComplete {
        /**
         * Called when an item is found
         * @param itemData Item data
         */
    	void onSuccess(ItemData itemData);

        /**
         * Called when an error occurred while getting inventory item.
         * @param error the error that occurred
         */
        void onError(com.ralnevan.android.Error error);
    }

}
