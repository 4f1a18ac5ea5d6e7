package com.ralnevan.android.bank;

import android.util.Log;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.usbilling.DebitTransactions;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.ObjectRegistry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * The class {@code Bank.Debit} provides interfaces to process transactions.
 * 
 */
public final class Debit {
	/**
	 * Creates a transaction for a list of IAP items given by
	 * {@link BillingItem}.
	 * 
	 * @param items
	 *            ArrayList of BillingItem instances
	 * @param comment
	 *            a transaction description.
	 * @param complete the callback to be invoked when the request is complete
	 * 
	 */
	public static void createTransaction(ArrayList<BillingItem> items,
			String comment, OnProcessTransactionWithDialogComplete complete)
	{
		// In the US region only a coming-soon notice is shown. The callback is not registered or
		// passed on, so it gets no onSuccess, onCancel or onError.
		if (RalnevanPlatform.getInstance().isRegionUS()) {
			DebitTransactions.showComingSoon();
		} else {
			// The callback is registered before the request is built. Its registry id is sent as
			// request_id, as a decimal string, to tie the native reply to this callback. If
			// building or sending fails, the catch below only logs, and the callback is never
			// invoked.
			int requestId = ObjectRegistry.getInstance().add(complete);
			try {
				JSONObject jobj = new JSONObject();
				JSONArray billingJoinArray = new JSONArray();
				// A null list or a BillingItem whose item is null throws NullPointerException
				// here. The outer catch logs it, and nothing is sent. An empty list is sent as an
				// empty "items" array.
				for (BillingItem billingItem : items) {
					billingJoinArray.put(billingItem.toJsonObject());
				}
				jobj.put("request_id", Integer.toString(requestId));
				jobj.put("namespace", "Bank.Debit");
				// The method is sent as the enum ordinal. Reordering or inserting SocialAPIs
				// constants changes the number the native side receives.
				jobj.put("method",
						JNIProxy.SocialAPIs.BANK_DEBIT_CREATE_TRANSACTION
								.ordinal());
				jobj.put("items", billingJoinArray);
				// With org.json, putting a null comment removes the key, so a null comment is
				// omitted rather than sent as null.
				jobj.put("comment", comment);
				Logger.verbose("Debit", "sending social api request:"
						+ jobj.toString());
				JNIProxy.sendSocialAPIRequest(jobj.toString());
			} catch (Exception e) {
				Log.e("Debit", "json serialize error:" + e.getMessage());
			}
		}
	}

	/**
	 * Continues an existing transaction with the given transactionId.
	 * 
	 * @param transactionId
	 *            the id of an existing transaction to continue
	 * @param complete
	 *            the callback to be invoked when the request is complete
	 */
	public static void continueTransaction(String transactionId,
			OnProcessTransactionWithDialogComplete complete)
	{
		// The US region passes the callback straight to the usbilling implementation, and the JNI
		// request below is not used.
		if (RalnevanPlatform.getInstance().isRegionUS()) {
			DebitTransactions.processTransactionWithDialog(transactionId,
					complete);
		} else {
			int requestId = ObjectRegistry.getInstance().add(complete);
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("request_id", Integer.toString(requestId));
				jobj.put("namespace", "Bank.Debit");
				jobj.put("method",
						JNIProxy.SocialAPIs.BANK_DEBIT_CONTINUE_TRANSACTION
								.ordinal());
				jobj.put("transaction_id", transactionId);
				Logger.verbose("Debit", "sending social api request:"
						+ jobj.toString());
				JNIProxy.sendSocialAPIRequest(jobj.toString());
			} catch (Exception e) {
				Log.e("Debit", "json serialize error:" + e.getMessage());
			}
		}
	}

	/**
	 * Cancels a transaction with the given transactionId.
	 * 
	 * @param transactionId
	 *            the transaction id to cancel
	 * @param complete
	 *            the callback to be invoked when the request is complete
	 */
	public static void cancelTransaction(String transactionId,
			OnProcessTransactionComplete complete)
	{
		if (RalnevanPlatform.getInstance().isRegionUS()) {
			DebitTransactions.cancelTransaction(transactionId, complete);
		} else {
			int requestId = ObjectRegistry.getInstance().add(complete);
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("request_id", Integer.toString(requestId));
				jobj.put("namespace", "Bank.Debit");
				jobj.put("method",
						JNIProxy.SocialAPIs.BANK_DEBIT_CANCEL_TRANSACTION
								.ordinal());
				jobj.put("transaction_id", transactionId);
				Logger.verbose("Debit", "sending social api request:"
						+ jobj.toString());
				JNIProxy.sendSocialAPIRequest(jobj.toString());
			} catch (Exception e) {
				Log.e("Debit", "json serialize error:" + e.getMessage());
			}
		}
	}

	/**
	 * Gets a transaction with the given transactionId.
	 * 
	 * @param transactionId
	 *            the transaction id to get
	 * @param complete
	 *            the callback to be invoked when the request is complete
	 */
	public static void getTransaction(String transactionId,
			OnProcessTransactionComplete complete)
	{
		if (RalnevanPlatform.getInstance().isRegionUS()) {
			DebitTransactions.getTransaction(transactionId, complete);
		} else {
			int requestId = ObjectRegistry.getInstance().add(complete);
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("request_id", Integer.toString(requestId));
				jobj.put("namespace", "Bank.Debit");
				jobj.put("method",
						JNIProxy.SocialAPIs.BANK_DEBIT_GET_TRANSACTION
								.ordinal());
				jobj.put("transaction_id", transactionId);
				Logger.verbose("Debit", "sending social api request:"
						+ jobj.toString());
				JNIProxy.sendSocialAPIRequest(jobj.toString());
			} catch (Exception e) {
				Log.e("Debit", "json serialize error:" + e.getMessage());
			}
		}
	}

	/**
	 * Requests the ids of this game's pending transactions.
	 * @param complete
	 *            the callback to be invoked when the request is complete
	 */
	public static void getPendingTransactions(
			OnGetTransactionIdsComplete complete)
	{
		if (RalnevanPlatform.getInstance().isRegionUS()) {
			DebitTransactions.getTransactionIds(complete);
		} else {
			int requestId = ObjectRegistry.getInstance().add(complete);
			try {
				JSONObject jobj = new JSONObject();
				jobj.put("request_id", Integer.toString(requestId));
				jobj.put("namespace", "Bank.Debit");
				jobj.put("method",
						JNIProxy.SocialAPIs.BANK_DEBIT_GET_PENDING_TRANSACTIONS
								.ordinal());
				Logger.verbose("Debit", "sending social api request:"
						+ jobj.toString());
				JNIProxy.sendSocialAPIRequest(jobj.toString());
			} catch (Exception e) {
				Log.e("Debit", "json serialize error:" + e.getMessage());
			}
		}
	}

	/**
	 * Opens the transaction with the given transaction ID.
	 * 
	 * @param transactionId
	 *            an existing transaction
	 * @param complete
	 *            the callback to be invoked when the request is complete
	 */
	public static void openTransaction(String transactionId,
			OnProcessTransactionComplete complete)
	{
		// Unlike the methods above, open has no US-region branch, so it always goes through the
		// JNI social API request.
		int requestId = ObjectRegistry.getInstance().add(complete);
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("request_id", Integer.toString(requestId));
			jobj.put("namespace", "Bank.Debit");
			jobj.put("method",
					JNIProxy.SocialAPIs.BANK_DEBIT_OPEN_TRANSACTION.ordinal());
			jobj.put("transaction_id", transactionId);
			Logger.verbose("Debit", "sending social api request:"
					+ jobj.toString());
			JNIProxy.sendSocialAPIRequest(jobj.toString());
		} catch (Exception e) {
			Log.e("Debit", "json serialize error:" + e.getMessage());
		}
	}

	/**
	 * Closes the transaction with the given transaction ID.
	 * @param transactionId
	 *            an existing transaction
	 * @param complete
	 *            the callback to be invoked when the request is complete
	 */
	public static void closeTransaction(String transactionId,
			OnProcessTransactionComplete complete)
	{
		// Like open, close has no US-region branch. A serialization failure only logs, and the
		// registered callback is not invoked.
		int requestId = ObjectRegistry.getInstance().add(complete);
		try {
			JSONObject jobj = new JSONObject();
			jobj.put("request_id", Integer.toString(requestId));
			jobj.put("namespace", "Bank.Debit");
			jobj.put("method",
					JNIProxy.SocialAPIs.BANK_DEBIT_CLOSE_TRANSACTION.ordinal());
			jobj.put("transaction_id", transactionId);
			Logger.verbose("Debit", "sending social api request:"
					+ jobj.toString());
			JNIProxy.sendSocialAPIRequest(jobj.toString());
		} catch (Exception e) {
			Log.e("Debit", "json serialize error:" + e.getMessage());
		}
	}

	public static class Transaction {
		/**
		 * String fields start as "" so getters return empty text before setFromJson. items stays
		 * null until setItems or setFromJson runs.
		 */
		String id = "";
		ArrayList<BillingItem> items;
		String comment = "";
		String state = "";
		String published = "";
		String updated = "";

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public ArrayList<BillingItem> getItems() {
			return items;
		}

		public void setItems(ArrayList<BillingItem> items) {
			this.items = items;
		}

		public String getComment() {
			return comment;
		}

		public void setComment(String comment) {
			this.comment = comment;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public String getPublished() {
			return published;
		}

		public void setPublished(String published) {
			this.published = published;
		}

		/**
		 * getUpdate/setUpdate and getUpdated/setUpdated read and write the same field.
		 */
		public String getUpdate() {
			return updated;
		}

		public void setUpdate(String updated) {
			this.updated = updated;
		}

		public String getUpdated() {
			return updated;
		}

		public void setUpdated(String updated) {
			this.updated = updated;
		}

		public static Transaction createFromJson(JSONObject jobj) {
			Transaction transaction = new Transaction();
			transaction.setFromJson(jobj);
			return transaction;
		}

		public void setFromJson(JSONObject jobj) {
			// optString yields "" for a missing key, so absent fields become empty strings, not
			// null.
			this.setId(jobj.optString("id"));
			this.setComment(jobj.optString("comment"));
			this.setState(jobj.optString("state"));
			this.setPublished(jobj.optString("published"));
			this.setUpdated(jobj.optString("updated"));
			ArrayList<BillingItem> items = new ArrayList<BillingItem>();
			// The JSON must contain an "items" array. optJSONArray returns null when it is absent
			// or not an array, and the loop then throws NullPointerException.
			JSONArray items_obj = jobj.optJSONArray("items");
			for (int i = 0; i < items_obj.length(); i++) {
				// A non-object entry gives a null JSONObject, which ItemData.setFromJson
				// dereferences and fails on.
				items.add(BillingItem.createFromJson(items_obj.optJSONObject(i)));
			}
			this.setItems(items);
		}
	}

	/**
	 * The class {@code BillingItem} pairs an item with a quantity. This is
	 * used by the Debit API for creating transactions for IAP purchases.
	 */
	public static class BillingItem {
		private ItemData item;
		private int quantity = 0;

		public ItemData getItem() {
			return item;
		}

		public void setItem(ItemData item) {
			this.item = item;
		}

		public int getQuantity() {
			return quantity;
		}

		public void setQuantity(int quantity) {
			this.quantity = quantity;
		}

		public static BillingItem createFromJson(JSONObject jobj) {
			BillingItem billingItem = new BillingItem();
			billingItem.setFromJson(jobj);
			return billingItem;
		}

		public void setFromJson(JSONObject jobj) {
			// A missing "item" object passes null into ItemData.createFromJson and fails there. A
			// missing or non-numeric "quantity" becomes 0.
			this.setItem(ItemData.createFromJson(jobj.optJSONObject("item")));
			this.setQuantity(jobj.optInt("quantity"));
		}

		public JSONObject toJsonObject() {
			JSONObject jobj = new JSONObject();
			try {
				// A null item throws NullPointerException, which this JSONException catch does not
				// handle, so it propagates to the caller.
				jobj.put("item", this.getItem().toJsonObject());
				jobj.put("quantity", this.getQuantity());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return jobj;
		}
	}

	/**
	 * 
	 * Callback that indicates completion of a transaction request.
	 * 
	 */
	public interface OnProcessTransactionComplete {
		/**
		 * Called when the current transaction succeeded with the returned
		 * transaction object.
		 */
		void onSuccess(Transaction transaction);

		/**
		 * Called when an error occurred while involving this transaction.
		 */
		void onError(com.ralnevan.android.Error error);
	}

	/**
	 * Callback that indicates completion of a transaction request that may
	 * show a payment dialog.
	 */
	public interface OnProcessTransactionWithDialogComplete {
		/**
		 * Called when the current transaction succeeded with the returned
		 * transaction object.
		 */
		void onSuccess(Transaction transaction);
		/**
		 * Called when user close the payment dialog
		 */
		void onCancel();
		/**
		 * Called when an error occurred while involving this transaction.
		 */
		void onError(com.ralnevan.android.Error error);
	}

	/**
	 * Callback that indicates completion of a pending transactions request.
	 */
	public interface OnGetTransactionIdsComplete {
		/**
		 * Called with the ids of the pending transactions.
		 */
		void onSuccess(ArrayList<String> transactionIds);

		/**
		 * Called when an error occurred while getting the transaction ids.
		 */
		void onError(com.ralnevan.android.Error error);
	}
}
