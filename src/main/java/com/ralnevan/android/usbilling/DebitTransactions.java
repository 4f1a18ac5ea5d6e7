/*
 * Runs debit (purchase) transactions against the bank service. processTransactionWithDialog chains
 * the steps: fetch the balance, load the transaction, compare its first item's price with the
 * balance, then either show an insufficient-funds dialog and cancel, or ask for confirmation and
 * PUT the transaction to the authorize state. Every server call is an OAuth2 request on a
 * bank/debit path tagged os=Android, answered through callbacks. Fetched transactions are kept in
 * a static map keyed by id; later state changes update the cached object in place.
 */
package com.ralnevan.android.usbilling;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.ralnevan.android.CurrentActivityHolder;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.bank.Debit.BillingItem;
import com.ralnevan.android.bank.Debit.OnGetTransactionIdsComplete;
import com.ralnevan.android.bank.Debit.OnProcessTransactionComplete;
import com.ralnevan.android.bank.Debit.OnProcessTransactionWithDialogComplete;
import com.ralnevan.android.bank.Debit.Transaction;
import com.ralnevan.android.bank.ItemData;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DebitTransactions {

  private static String logTag = "USBankDebitImpl";
  private static String sameStateMarker = "SAME_STATE"; // a flag to skip changing the state
  private static String confirmPurchaseMessage = "Are you sure you want to purchase this item?";
  /**
   * Filled by String.format with the item name and the integer price; for example Sword and 50
   * give "Would you like to purchase Sword for 50 MobaCoin?".
   */
  private static String purchasePromptFormat = "Would you like to purchase %1$s for %2$d MobaCoin?";
  /**
   * This map is not synchronized. Entries are added after the first successful fetch and removed
   * when a state of canceled or closed is applied or the transaction is cancelled.
   */
  private static Map<String,Debit.Transaction> transactionCache = new HashMap<String,Debit.Transaction>();

  /**
   * Tells the user the item costs more than their balance and offers the bank UI or a plain close.
   * The pending transaction is cancelled straight away, before any button is pressed, and the
   * outcome of that cancel is ignored.
   */
  private static void showInsufficientBalanceDialog(final String transactionId, final String itemName, final int itemPrice, final int balance) {
    String prompt = itemName + " for " + itemPrice + " MobaCoin" + "\n";
    prompt += "Balance: " + balance + " MobaCoin" + "\n\n";
    prompt += "MobaCoin is the currency for all your Ralnevan games.";
    Context context = CurrentActivityHolder.getInstance().getActivity();
    // Not cancelable, so the back key cannot dismiss it; only the two buttons close it.
    new AlertDialog.Builder(context).setTitle("You'll need some MobaCoin").setMessage(prompt).setCancelable(false)
              .setPositiveButton("Get MobaCoin", new GetCoinsClickListener())
              .setNegativeButton("Cancel", new CancelClickListener()).show();

    cancelTransaction(transactionId, new EmptyTransactionCallback());
  }

  /**
   * Outcomes: onSuccess with the authorized transaction, onCancel when funds are short or the user
   * declines, and onError for a failed request or an unparsable transaction. The confirmation
   * dialog is shown only from inside the transaction callback, after the balance has arrived.
   */
  public static void processTransactionWithDialog(final String transactionId, final OnProcessTransactionWithDialogComplete callback){

    // Runs after the authorize PUT succeeds: balance listeners are told first, then the returned
    // state is written into the cached transaction, so the caller receives the updated object.
    final AuthorizeCallback authorizeCallback = new AuthorizeCallback(){
      public void onStateChanged(String texId, String texState){
        Logger.debug(logTag, "authorizeTransaction Success:"+texId+":"+texState);
        BalanceUpdateNotifier.getInstance().notifyListeners();
        // An id that is not in the cache falls through to a fresh GET, and the server's state is
        // used instead of texState.
        getTransactionWithCache(texId, texState, new OnProcessTransactionComplete(){
          @Override
          public void onSuccess(Transaction tex) {
            Logger.debug(logTag, "getTransactionWithCache transaction"+tex.getId()+":"+tex.getState());
            callback.onSuccess(tex);
          }

          @Override
          public void onError(Error error){
            Logger.error(logTag, "getTransactionWithCache Error:"+error.toJson().toString());
            callback.onError(error);
          }
        });
      }

      @Override
      public void onError(Error e){
        Logger.error(logTag, "authorizeTransaction Error:"+e.toJson().toString());
        callback.onError(e);
      }
    };

    // Yes moves the transaction to authorize. No reports onCancel first and then cancels the
    // transaction on the server, ignoring the outcome.
    final ConfirmDialogController.YesNoClickListener dialogCallback = new ConfirmDialogController.YesNoClickListener() {
      public void onClickYes() {
        putToNextState(transactionId, "authorize", authorizeCallback);
      }

      public void onClickNo() {
        callback.onCancel();

        cancelTransaction(transactionId, new OnProcessTransactionComplete(){
          @Override
          public void onSuccess(Transaction tex) {
          }
          @Override
          public void onError(Error error){
          }
        });
      }
    };

    Balance.fetchBalance(new Balance.BalanceCallback(){
      //the balance as an integer number of MobaCoin.
      @Override
      public void onLoaded(int balance, String balanceStr, String formattedBalance) {
        getTransactionWithCache(transactionId, sameStateMarker, new OnProcessTransactionComplete(){
          @Override
          public void onSuccess(Transaction tex){
            try {
              // Only the first item is priced. A SDKException while reading the items is reported
              // as a 500 invalid-response error.
              BillingItem item = (BillingItem) tex.getItems().get(0); //get the first item from items

              // Math.abs drops the sign, so a stored value of -50 is priced at 50.
              int itemPrice = Math.abs(item.getItem().getPrice());
              String itemName = item.getItem().getName();

              // The test is strictly greater: a price of 50 against a balance of 50 still reaches
              // the confirmation prompt, while against 40 it shows the insufficient-balance dialog
              // and calls onCancel.
              if (itemPrice > balance) {
                showInsufficientBalanceDialog(transactionId, itemName, itemPrice, balance);
                callback.onCancel();
              } else {
                // show the prompt
                String prompt = String.format(purchasePromptFormat, itemName, itemPrice);
                prompt += "\n" + "Balance: " + balance + " MobaCoin";
                ConfirmDialogController.getInstance().showYesNoDialog(confirmPurchaseMessage, prompt, "Yes", "No", dialogCallback);
              }
            } catch (SDKException e) {
              e.printStackTrace();
              callback.onError(new Error(500, "invalid server response."));
            }
          }
          
          @Override
          public void onError(Error error){
            Logger.error(logTag, "getTransactionWithCache Error:"+error.toJson().toString());
            callback.onError(error);
          }
        });
      }

      @Override
      public void onError(Error error) {
        callback.onError(error);
      }
    });
  }

    /**
     * Result of a state PUT: the id and state echoed by the server, or the request Error.
     */
    public static interface AuthorizeCallback {
      void onStateChanged(String id, String state);
      void onError(Error err);
    }

  /**
   * Returns a transaction through callback, from the cache when possible. When cur_state equals
   * sameStateMarker, the cached object is returned untouched. Any other value is written into it
   * first, and canceled or closed, in any letter case, also evicts the entry. A hit returns the
   * same instance each time, so earlier holders see later state changes. On a miss, cur_state is
   * ignored and the transaction is fetched, parsed and cached.
   */
  private static void getTransactionWithCache(final String tex_id, final String cur_state,final OnProcessTransactionComplete callback){

    //if exist in cache, return cached
    if(transactionCache.containsKey(tex_id))
    {
      Transaction cache_tex = transactionCache.get(tex_id);

      if(cur_state.equals(sameStateMarker))
      {
        callback.onSuccess(cache_tex);
      }
      else
      {
        cache_tex.setState(cur_state);
        if(cur_state.toLowerCase().equals("canceled")||cur_state.toLowerCase().equals("closed"))
        {
          // Eviction follows setState, so the object handed back still carries the final state.
          transactionCache.remove(tex_id);          
        }
        callback.onSuccess(cache_tex);
      }
    }
    else
    {
      // call api to get new transaction
      String path = "bank/debit/" + tex_id + "?os=Android";
      Map<String, String> params = new HashMap<String, String>();

      USSocialPFRequest req = USSocialPFRequest.createOAuth2().setMethod("GET").setPath(path).setParams(params);
      req.send(new RequestCallback() {
        @Override
        public void onSuccess(JSONObject response) {                    
          Logger.debug(logTag, "getTransaction onSuccess "+response.toString());
          Transaction transaction = new Transaction();
          try {
            // These getters throw on any missing field. A partial response therefore produces no
            // cache entry and reports only a 500 error.
            JSONObject json_trans=response.getJSONObject("transaction");            
            transaction.setId(json_trans.getString("id"));
            transaction.setState(json_trans.getString("state"));            
            JSONObject item_json=json_trans.getJSONObject("item");            
            ItemData itemdata=new ItemData();
            itemdata.setId(item_json.getString("sku"));
            itemdata.setPrice(item_json.getInt("value"));
            itemdata.setName(item_json.getString("display_name"));            
            BillingItem bi=new BillingItem();
            bi.setItem(itemdata);
            ArrayList<BillingItem> list=new ArrayList<BillingItem>();
            list.add(bi);
            transaction.setItems(list);
            callback.onSuccess(transaction);

            //add to cache
            transactionCache.put(tex_id, transaction);

          } catch (JSONException e) {
            e.printStackTrace();
            callback.onError(new Error(500, "invalid server response."));
          }                  
        }

        @Override
        public void onError(Error error){
          Logger.debug(logTag, "onError "+error.getCode());
          callback.onError(error);
        }
        
      });
    }          
  } 
  /**
   * PUTs a state change with the target state in the query string; for example, id abc and
   * authorize give bank/debit/abc?os=Android&state=authorize. The reply is read with optString,
   * which does not throw, so every onSuccess reply reaches onStateChanged, even when it lacks
   * those fields.
   */
  private static void putToNextState(final String transactionId, final String nextState, final AuthorizeCallback callback){
    // PUT the transaction into the next state
    String path = "bank/debit/" + transactionId + "?os=Android&state=" + nextState;
    Map<String, String> params = new HashMap<String, String>();
    USSocialPFRequest req = USSocialPFRequest.createOAuth2().setMethod("PUT").setPath(path).setParams(params);
    req.send(new RequestCallback() {
      @Override
      public void onSuccess(JSONObject response) {                    
        
        Logger.debug(logTag, "putToNextState onSuccess "+response.toString());
        String id = response.optString("transaction_id");
        String state = response.optString("state");        
        callback.onStateChanged(id, state);
      }

      @Override
      public void onError(Error error){
        callback.onError(error);
      }
    });    
  } 

  public static void getTransaction(final String transactionId, final OnProcessTransactionComplete callback){
    getTransactionWithCache(transactionId, sameStateMarker, callback);
  }
  
  public static void showComingSoon(){   
    Context context = CurrentActivityHolder.getInstance().getActivity();
    Toast.makeText(context, "Comming soon!", Toast.LENGTH_SHORT).show();
  }

  /**
   * The transaction passed to the callback carries only the id from the response, not its state or
   * items. The cached copy is dropped, so the next fetch reads the new state.
   */
  public static void cancelTransaction(final String transactionId, final OnProcessTransactionComplete callback){
    // Uses the cancel state. Eviction is keyed by the requested transactionId, not by the id
    // echoed in the reply.
    putToNextState(transactionId, "cancel", new AuthorizeCallback(){
      @Override
      public void onStateChanged(String id, String state){
        Logger.debug(logTag, "cancelTransaction onSuccess "+id+":"+state);
        transactionCache.remove(transactionId);
        Transaction tex=new Transaction();
        tex.setId(id);
        callback.onSuccess(tex);
      }

      @Override
      public void onError(Error err){
        callback.onError(err);
      }
    }); 
  }

  /**
   * Lists the user's transaction ids. optJSONArray returns null when transactions is absent or is
   * not an array, and both cases are reported as a 500 error. An empty array yields an empty list.
   */
  public static void getTransactionIds(final OnGetTransactionIdsComplete callback){
    
    String path = "bank/debit?os=Android";
    USSocialPFRequest req = USSocialPFRequest.createOAuth2().setMethod("GET").setPath(path);
    req.send(new RequestCallback() {
      @Override
      public void onSuccess(JSONObject response) {                    
        
        JSONArray json_array = response.optJSONArray("transactions");
        if (json_array == null) {
          callback.onError(new Error(500, "invalid server response."));
          return;
        }
        ArrayList<String> tex_list=new ArrayList<String>();
        for(int i=0;i<json_array.length();i++)
        {
          tex_list.add(json_array.optString(i));
        }
        callback.onSuccess(tex_list);
      }

      @Override
      public void onError(Error error){
        callback.onError(error);
      }
    });    
  } 
}
