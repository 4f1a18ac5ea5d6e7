/*
 * Reads catalog items from the bank service with OAuth2 GET requests. getItem fetches one item by
 * id into an ItemData with an integer price. getItems fetches the list for product 0 and parses
 * each entry into an ItemInfo whose fields are all strings. Required fields are read with get* and
 * optional ones with opt*, so a missing description or image URL becomes an empty string, while a
 * missing sku, value or display name fails the parse.
 */
package com.ralnevan.android.usbilling;

import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Inventory;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InventoryItems {

private static String logTag = "USBankInventoryImpl";

public static void getItem(final String itemId, final Inventory.OnGetItemComplete callback) 
{
		final String path = "bank/items/" + itemId +"?os=Android";
		Map<String, String> params = new HashMap<String, String>();
  		USSocialPFRequest req = USSocialPFRequest.createOAuth2().setMethod("GET").setPath(path).setParams(params);
  		req.send(new RequestCallback() {
  		@Override
  		public void onSuccess(JSONObject response) {                    
    			Logger.debug(logTag, "getDebitItem onSuccess "+response.toString());
    			ItemData ii=new ItemData();
    			try { 
    				JSONObject item_json=response.getJSONObject("item");  
    				ii.setId(item_json.getString("sku"));
    				// getInt throws when the value cannot be read as an integer, and that is
    				// reported as a 500 parse error.
    				ii.setPrice(item_json.getInt("value"));
    				ii.setDescription(item_json.optString("description"));
    				ii.setImageUrl(item_json.optString("image_url"));
    				ii.setName(item_json.getString("display_name"));
    				callback.onSuccess(ii);
    			} catch (JSONException e) {
    				 e.printStackTrace();
    				 callback.onError(new Error(500, "unable to parse response"));
    			}
  		}
  
  		@Override
  		public void onError(Error error){
    			Logger.debug(logTag, "onError "+error.getCode());
    			callback.onError(error);
  		}
		});
}

public static void getItems( final ItemListCallback callback )
{
		final String path = "bank/items?product_id=0&os=Android";
		Map<String, String> params = new HashMap<String, String>();
  		USSocialPFRequest req = USSocialPFRequest.createOAuth2().setMethod("GET").setPath(path).setParams(params);
  		req.send(new RequestCallback() {
  		@Override
  		public void onSuccess(JSONObject response) {                    
    			Logger.debug(logTag, "getDebitItem onSuccess "+response.toString());
    			ArrayList<ItemInfo> ii_list=new ArrayList<ItemInfo>();
    			try { 
    				// A bad entry throws out of the loop, so onItemsLoaded is never reached with a
    				// partial list.
    				JSONArray json_array = response.getJSONArray("items");
    				for(int i=0;i<json_array.length();i++)
    				{
 			 			JSONObject item_json=json_array.getJSONObject(i);  
    					ItemInfo ii=new ItemInfo();
    					ii.setSku(item_json.getString("sku"));
    					// Unlike getItem, the price and the currency are kept as strings.
    					ii.setPrice(item_json.getString("value"));
    					ii.setDescription(item_json.optString("description"));
    					ii.setImageUrl(item_json.optString("image_url"));
    					ii.setName(item_json.getString("display_name"));
    					ii.setCurrency(item_json.getString("currency"));
    					// origin_price and display_origin_price are optional and default to empty
    					// strings.
    					ii.setOriginPrice(item_json.optString("origin_price"));
    					ii.setDisplayOriginPrice(item_json.optString("display_origin_price"));
    					ii_list.add(ii);
    				}
    				callback.onItemsLoaded(ii_list);
    			} catch (JSONException e) {
    				e.printStackTrace();
    				new Error(500, "unable to parse response");
    			}  					
  			}
  
  			@Override
  			public void onError(Error error){
    				Logger.debug(logTag, "onError "+error.getCode());
  			}
		});

}

   /**
    * Receives the fully parsed catalog list, in the order the server returned it.
    */
   public static interface ItemListCallback
   {
      void onItemsLoaded(final ArrayList<ItemInfo> itemList); 
   }
}
