/*
 * Fetches the user's bank balance with an OAuth2 GET to bank/balance and hands the amount,
 * currency and currency icon to the caller's callback; request errors pass straight through to
 * onError.
 */
package com.ralnevan.android.usbilling;

import com.ralnevan.android.Error;
import com.ralnevan.android.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public final class Balance {
	
	static private String TAG = "Balance";

	public interface BalanceCallback {
		void onLoaded(int amount, String currency, String icon);
		void onError(Error error);
	}	
	
	static public void fetchBalance(final BalanceCallback callback) {
		
		USSocialPFRequest.createOAuth2()
		.setMethod("GET")
		.setPath("bank/balance?os=Android")
		.execute(new RequestCallback() {
			@Override
			public void onError(Error error) {
				callback.onError(error);
			}

			@Override
			public void onSuccess(JSONObject json) {
				Logger.verbose(TAG, "createTransaction onSuccess " );
				try {
					// Only a true success flag reaches onLoaded; a missing field throws
					// JSONException, which is printed here.
					boolean success = json.getBoolean("success");
					if (success) {
						// The balance is read as a double and truncated, so 12.7 arrives as 12.
						int balance = (int)json.getDouble("balance");
						String currency = json.getString("currency");
						String currency_icon = json.getString("currency_icon");
						callback.onLoaded(balance,currency,currency_icon);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
}
