/*
 * Bridges in-app billing to the server's credit transactions. A single instance, created by
 * getInstance, builds the shared billing service, registers an observer for its callbacks and asks
 * whether billing is supported. purchase stores the caller's listener and requests the item; when
 * the purchase state changes, the observer sends the signed data and signature to
 * CreditTransactions and confirms the purchase with the billing service once the server accepts it
 * or rejects it for a permanent reason. Purchases that could not be credited go to private
 * SharedPreferences, keyed by signed data with the signature as value, and retryOrphanedPurchases
 * replays them, removing each one the server accepts or permanently rejects.
 */
package com.ralnevan.android.usbilling;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.ralnevan.android.CurrentActivityHolder;
import com.ralnevan.android.Error;
import com.ralnevan.android.iab.BillingService;
import com.ralnevan.android.iab.Consts;
import com.ralnevan.android.iab.RalnevanBillingService;
import com.ralnevan.android.iab.PurchaseObserver;
import com.ralnevan.android.iab.PurchaseParser;
import com.ralnevan.android.iab.ResponseHandler;
import com.ralnevan.android.util.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseManager {
	static String TAG = "Purchase";

	public interface PurchaseListener {
		void onSuccess();
		void onCancel();
		void onFailure();
		void onError();
    }
	
    /**
     * One stored entry: data is the preference key, the signed purchase data, and signature is its
     * value.
     */
    public static final class OrphanedPurchase {
    	public String data = null;
    	public String signature = null;
    }

	
    private static String PREFS_NAME = "RalnevanWWNativeSdkOrphanedData";

	/**
	 * Static, so destroy and the stored-purchase helpers reach the service built by the
	 * constructor.
	 */
	static RalnevanBillingService billingService = null;

    /**
     * Set by each purchase call and replaced by the next one, so only the latest caller hears
     * results.
     */
    private PurchaseListener listener;	
    private BillingObserver observer;
	private static PurchaseManager instance = null;

	private boolean billingSupported;
	/**
	 * Runs only when getInstance finds no instance; the activity serves as context for both the
	 * billing service and the observer.
	 */
	private PurchaseManager(Activity activity) {
		// create the service used for making all IAB calls
		billingService = new RalnevanBillingService();
		billingService.setContext(activity);

		// create the observer used for receiving callback from the Market server
		observer = new BillingObserver(activity, new Handler());
    	ResponseHandler.register(observer);
    	Logger.debug(TAG, "purchaseObserver registerd");
    	billingService.checkBillingSupported();
	}

	/**
	 * Returns null until getInstance has been called with an activity.
	 */
	static public PurchaseManager getExistingInstance() {
		return instance;
	}
	static public PurchaseManager getInstance(Activity activity) {
		// Later calls ignore their activity argument and return the first instance.
		if (instance == null) {
			instance = new PurchaseManager(activity);
		}
		return instance;
	}
		
	public void purchase(String itemSku, PurchaseListener listener) {
		this.listener = listener;
		Logger.verbose(TAG, "request purchase = " + itemSku);
		billingService.requestPurchase(itemSku);
	}


	public PurchaseListener getListener() {
		// With no listener set, a new no-op listener is returned, so observer callbacks can call
		// it without null checks.
		if(listener == null) {
			return new PurchaseListener(){

				@Override
				public void onSuccess() {
				}
				
				@Override
				public void onCancel() {
				}
				
				@Override
				public void onFailure() {
				}

				@Override
				public void onError() {
				}
			};
		}
		return listener;
	}
	
	private class BillingObserver extends PurchaseObserver {
		public BillingObserver(Activity activity, Handler handler) {
			super(activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported) {
			Logger.verbose(TAG, "onBillingSupported" + supported);
			billingSupported = supported;
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode code) {
			Logger.verbose(TAG, "onRequestPurchaseResponse" + code.toString());
			// RESULT_OK is not reported here; success is signalled later from
			// onPurchaseStateChange once the credit goes through.
			if(code == Consts.ResponseCode.RESULT_USER_CANCELED) {
				getListener().onCancel();
			}else if(code != Consts.ResponseCode.RESULT_OK){
				getListener().onFailure();
			}
		}

		@Override
		public void onPurchaseStateChange(final String signedData, final String signature) {
			Logger.verbose(TAG, "onPurchaseStateChanged " + signedData + ":" + signature);

			try {
				// The server receives the pair as one JSON string, e.g. {"data":"<signed
				// data>","signature":"<sig>"}.
				JSONObject credit = new JSONObject();
				credit.put("data", signedData);
				credit.put("signature", signature);

				String field = credit.toString();
				
				Logger.verbose(TAG, "handlePurchaseStateChange");
				
				String productId = getProductId(signedData);
				if(productId==null){
					Logger.verbose(TAG, "productId is missing in the signed data");
					return;
				}
				
				// A transport error and any non-permanent failure reason keep the purchase for
				// retryOrphanedPurchases instead of confirming it; a failure reply without
				// error_msg is stored as well.
				CreditTransactions.createTransaction("", productId, field, new CreditTransactions.CreditCallback(){

					@Override
					public void onSuccess() {
						billingService.confirmPurchase(signedData);
						getListener().onSuccess();
					}

					@Override
					public void onError(Error error) {						
						// store the orphan field					
						storeOrphanedPurchase( signedData, signature, billingService);
						getListener().onError();
						Logger.error(TAG, "credit createTransaction failed");
					}

					@Override
					public void onFailure(JSONObject json) {
						try {
							String reason = json.getString("error_msg");
							Logger.debug(TAG, "error_msg: " + reason);
							if (reason.equalsIgnoreCase("bank.errors.invalid_payment") || 
							   	reason.equalsIgnoreCase("bank.errors.parameter_missing")) {
								// permanent errors: confirm and do not store the purchase
								billingService.confirmPurchase(signedData);
							} else {
								storeOrphanedPurchase( signedData, signature, billingService);
								getListener().onError();
							}
						} catch (JSONException e1) {
							// store the orphan field					
							storeOrphanedPurchase( signedData, signature, billingService);
						}
					}});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Parses the signed data and returns the product id of the first purchase that has an order
	 * id; null when parsing yields null or no purchase has one.
	 */
	private static String getProductId(String signedData) {
		ArrayList<PurchaseParser.Purchase> items = PurchaseParser.parse(signedData);
		
		if (items != null) {
			for(PurchaseParser.Purchase item : items){
				if(item.orderId!=null){
					return item.productId;
				}
			}
			return null;
		}
		
		Logger.verbose(TAG, "purchase is null");
		return null;
	}

	public void retryOrphanedPurchases() {
		// attempt to send orphaned purchases again
        Context appContext = CurrentActivityHolder.getInstance().getActivity();
		SharedPreferences preferences = appContext.getSharedPreferences(
                PREFS_NAME,
                android.content.Context.MODE_PRIVATE);
		
		// create a list of the saved OrphanedPurchases
		ArrayList<OrphanedPurchase> retryList = new ArrayList<OrphanedPurchase>();
		// Keys are signed data and values are signatures, as written by storeOrphanedPurchase.
		Set<String> keys = preferences.getAll().keySet();
		for(String key: keys){
			final OrphanedPurchase o = new OrphanedPurchase();
			o.data = key;
			o.signature = preferences.getString(o.data, null);
			// An entry without a signature is logged and not retried.
			boolean hasData = o.data != null && o.signature != null;
			if (hasData) {
				retryList.add(o);
				continue;
			}
			
			hasData = (o.data == null) && (o.signature == null);
			if (hasData) {
				Logger.info(TAG, "Stored orphanedData is blank");
				continue;
			}
			Logger.error(TAG, "Stored orphanedData is broken:" + o);
		}

		Iterator<OrphanedPurchase> it = retryList.iterator();
		while(it.hasNext()) {
			final OrphanedPurchase orphaned = it.next();
			try {
				// create a jsonobject 
				JSONObject credit = new JSONObject();
				credit.put("data", orphaned.data);
				credit.put("signature", orphaned.signature);

				String field = credit.toString();
				Logger.verbose(TAG, "retry failed credit = " + field);
				final String productId = getProductId(orphaned.data);
				
				if (productId == null) {
					Logger.verbose(TAG, "productId is missing in the signed data");
					return;
				}
				
				// Transport errors only log, so the entry stays for a later retry; success or a
				// permanent reason confirms the purchase and removes the entry.
				CreditTransactions.createTransaction("", productId,field,
						new CreditTransactions.CreditCallback() {
							@Override
							public void onSuccess() {
								Logger.debug(TAG, "retry credit successfully");
								billingService.confirmPurchase(orphaned.data);
								clearOrphanedPurchase(orphaned);
						
							}
	
							@Override
							public void onError(Error error) {
								Logger.error(TAG, "retry credit with error : " + error.toString());
							}
	
							@Override
							public void onFailure(JSONObject json) {
								try {
									String reason = json.getString("error_msg");
									Logger.debug(TAG, "retry credit failed : " + reason);
									
									// permanent errors: confirm and drop the stored purchase
									if (reason.equalsIgnoreCase("bank.errors.invalid_payment") || 
									   	   reason.equalsIgnoreCase("bank.errors.parameter_missing")) {
										billingService.confirmPurchase(orphaned.data);
										clearOrphanedPurchase(orphaned);
									}
								} catch (JSONException e) {
								}
							}
						});
			} catch (JSONException e) {
				Logger.verbose(TAG, "retry credit exception");
				e.printStackTrace();
			}
		}
	}
	
	private void clearOrphanedPurchase(OrphanedPurchase o) {
		Logger.verbose(TAG, "clearing data = " + o.data);
        Context appContext = CurrentActivityHolder.getInstance().getActivity();
        SharedPreferences preferences = appContext.getSharedPreferences(
                PREFS_NAME,
                android.content.Context.MODE_PRIVATE);		
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(o.data);

		// commit writes synchronously and returns false on failure; the entry then stays and is
		// retried later.
		if (!editor.commit()) {
			Logger.error(TAG, "Clearing orphanedData failed:" + o.data);
		}
	}
	



	static public void storeOrphanedPurchase(String signedData,String signature,Context context) {
        SharedPreferences preferences = context.getSharedPreferences(
                PREFS_NAME,
                android.content.Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Keying by signed data means storing the same purchase twice keeps one entry with the
		// latest signature.
		editor.putString(signedData, signature);

		// Tell the Logcat
		Logger.info(TAG, "Writing IAB signedData to device");
		boolean passed = editor.commit();
		if (!passed) {
			Logger.error(TAG, "Writing orphanedData failed:"	+ signedData + ":" + signature);
		}
	}

	public static void destroy() {
		Logger.info(TAG, "destory");
		// getInstance must have run first, as billingService is null until the constructor sets
		// it.
		billingService.unbind();
	}
}
