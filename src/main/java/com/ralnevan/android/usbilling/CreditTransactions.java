/*
 * Records a credit with the bank service. It builds a JSON body from the comment, a
 * single-quantity item and the purchase receipt, posts it with an OAuth2 request to bank/credit,
 * and reports back through CreditCallback. A true success flag also notifies balance listeners. A
 * false flag passes the raw response to onFailure, and request errors go to onError.
 */
package com.ralnevan.android.usbilling;

import com.ralnevan.android.Error;
import com.ralnevan.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CreditTransactions
{
  private static String logTag="USBankCredit";
  /**
   * onFailure receives the whole server reply when the server answered but declined; onError
   * carries a request-level Error.
   */
  public static interface CreditCallback
  {
     void onSuccess();
     void onError(Error err);
     void onFailure(JSONObject json);
  }

  
  public static void createTransaction(final String comment, final String sku, final String receipt,final CreditCallback callback)
  {
      Logger.debug(logTag, "createTransaction");
      
      try
      {
          //create transaction
          JSONObject comment_json=new JSONObject();
              comment_json.put("comment", comment);
          JSONObject item_json=new JSONObject();
              item_json.put("sku", sku);
              // Quantity is fixed at 1, so each call credits one unit of the sku.
              item_json.put("quantity", 1);
              comment_json.put("item", item_json);
              comment_json.put("receipt", receipt);
              comment_json.put("os", "Android");
          
          USSocialPFRequest request = USSocialPFRequest.createOAuth2().setMethod("POST").setPath("bank/credit").setPostBody(comment_json.toString());
          request.send(new RequestCallback() {
              @Override
              public void onSuccess(JSONObject response) {                  
                  Logger.debug(logTag, "createTransaction onSuccess "+response.toString());
                  try {
                      
                      if (response.getBoolean("success"))
                      {
                          String transaction_id = response.getString("transaction_id");                      
                          // Listeners are notified before onSuccess, so balance watchers hear of
                          // the change before the caller's callback runs.
                          BalanceUpdateNotifier.getInstance().notifyListeners();
                          callback.onSuccess();
                      }
                      else
                      {
                          callback.onFailure(response);
                      }                      
                  }
                  catch(JSONException e)
                  {
                      Logger.debug(logTag, "createTransaction with exception");
                      e.printStackTrace();
                  }                  
              }
              @Override
              public void onError(Error error) {
                  Logger.debug(logTag, "createTransaction with error "+error.toString());
                  callback.onError(error);
              }
          });
      }
      catch (JSONException e) 
      {
          e.printStackTrace();
      }  
  }  
}
