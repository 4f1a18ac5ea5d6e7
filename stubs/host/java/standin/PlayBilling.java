package standin;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.IMarketBillingService;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Shadows;

/**
 * Stand-in for Google Play's in-app billing v2 service (MarketBillingService), which is not rebuilt
 * here. The phone binds it for the app's "com.android.vending.billing.MarketBillingService.BIND"
 * ({@link #install}); it answers the app's billing requests (IMarketBillingService) and sends Play's
 * broadcasts back to the app's package: RESPONSE_CODE, IN_APP_NOTIFY and PURCHASE_STATE_CHANGED
 * (the signed purchase data and its signature). It answers unpaid: on the buy page the user
 * cancels. Only a test's own call ({@link #payNextPurchase}) makes the next purchase paid.
 */
public final class PlayBilling extends IMarketBillingService.Stub {
	static final String PACKAGE = "com.android.vending";
	private static final String BILLING = "com.android.vending.billing.";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	/**
	 * A new key pair is made each run, unlike Play, which signs with a key fixed for the app, so
	 * only publicKey() verifies these signatures.
	 */
	private static final KeyPair KEYS = keys();
	private static PlayBilling installed;

	private final Application app;
	private final Handler main = new Handler(Looper.getMainLooper());
	private long lastRequestId;
	private boolean payNext;
	/** Paid orders that the app has not confirmed yet, by notification id. */
	private final Map<String, JSONObject> unconfirmed = new LinkedHashMap<>();
	/** Order ids that the app confirmed (CONFIRM_NOTIFICATIONS). */
	public final List<String> confirmedOrders = new ArrayList<>();

	private PlayBilling(Application app) {
		this.app = app;
	}

	/** Play on the phone of APP: the app's bind reaches this service (one per app). */
	public static synchronized PlayBilling install(Application app) {
		if (installed == null || installed.app != app) {
			installed = new PlayBilling(app);
			Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
					new Intent(BILLING + "MarketBillingService.BIND"),
					new ComponentName(PACKAGE, BILLING + "MarketBillingService"), installed);
		}
		return installed;
	}

	public static synchronized PlayBilling get() {
		return installed;
	}

	/** A test's own call: the user pays for the next purchase on the buy page. */
	public void payNextPurchase() {
		payNext = true;
	}

	/** Play's key, which the bank checks a purchase's signature with. */
	static PublicKey publicKey() {
		return KEYS.getPublic();
	}

	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String pkg = request.getString("PACKAGE_NAME");
		System.out.println("[PlayBilling] " + method + " " + request.getString("ITEM_ID", ""));
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		final long requestId = ++lastRequestId;
		response.putLong("REQUEST_ID", requestId);
		try {
			// Only a purchase is followed by a RESPONSE_CODE broadcast here. Play's billing v2
			// sends one for every request that returns a REQUEST_ID, and answers
			// RESTORE_TRANSACTIONS with the orders, which this stub ignores.
			if ("REQUEST_PURCHASE".equals(method)) {
				String sku = request.getString("ITEM_ID");
				boolean paid = payNext;
				payNext = false;
				Intent buyPage = new Intent(BILLING + "BUY").setPackage(PACKAGE).putExtra("ITEM_ID", sku);
				response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(app, (int) requestId, buyPage, PendingIntent.FLAG_IMMUTABLE));
				// What the user does on the buy page comes back after this answer.
				main.post(() -> buyPageAnswered(pkg, requestId, sku, paid));
			} else if ("GET_PURCHASE_INFORMATION".equals(method)) {
				JSONArray orders = new JSONArray();
				for (String id : request.getStringArray("NOTIFY_IDS")) {
					if (unconfirmed.containsKey(id)) {
						orders.put(unconfirmed.get(id));
					}
				}
				String data = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
				Intent state = broadcast(pkg, "PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", data)
						.putExtra("inapp_signature", sign(data));
				main.post(() -> app.sendBroadcast(state));
			} else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
				for (String id : request.getStringArray("NOTIFY_IDS")) {
					JSONObject order = unconfirmed.remove(id);
					if (order != null) {
						confirmedOrders.add(order.getString("orderId"));
					}
				}
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return response;
	}

	private void buyPageAnswered(String pkg, long requestId, String sku, boolean paid) {
		System.out.println("[PlayBilling] buy page for " + sku + ": " + (paid ? "paid" : "cancelled by the user"));
		app.sendBroadcast(broadcast(pkg, "RESPONSE_CODE").putExtra("request_id", requestId)
				.putExtra("response_code", paid ? RESULT_OK : RESULT_USER_CANCELED));
		if (paid) {
			String notificationId = "notification." + requestId;
			try {
				unconfirmed.put(notificationId, new JSONObject().put("notificationId", notificationId)
						.put("orderId", "12999763169054705758." + (1371079406387615L + requestId)).put("packageName", pkg)
						.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			app.sendBroadcast(broadcast(pkg, "IN_APP_NOTIFY").putExtra("notification_id", notificationId));
		}
	}

	private static Intent broadcast(String pkg, String action) {
		return new Intent(BILLING + action).setPackage(pkg);
	}

	private static String sign(String data) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(KEYS.getPrivate());
			signature.update(data.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(signature.sign());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static KeyPair keys() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
