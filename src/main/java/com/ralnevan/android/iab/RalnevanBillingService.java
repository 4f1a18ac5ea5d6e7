package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;
import com.ralnevan.android.util.Logger;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to Google Play's MarketBillingService (in-app billing v2). The app makes one instance
 * itself and gives it a context with setContext; BillingReceiver starts the service with Play's
 * broadcasts, which the system delivers to an instance of its own. The binding to Play and the
 * requests waiting for their RESPONSE_CODE are therefore shared by all instances.
 */
public class RalnevanBillingService extends Service implements ServiceConnection {
    private static final String TAG = "RalnevanBillingService";

    private static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    private static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
    private static final String ACTION_GET_PURCHASE_INFORMATION = "com.ralnevan.android.iab.GET_PURCHASE_INFORMATION";
    private static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";

    /**
     * Static, so the instances the system starts for broadcasts use the binding made by the app's
     * instance. A disconnect, a failed call or unbind in any instance clears it for all of them.
     */
    private static IMarketBillingService marketService;

    /**
     * Purchase requests sent to Play, by the request id Play gave them.
     */
    private static final HashMap<Long, BillingService.RequestPurchase> sentRequests = new HashMap<Long, BillingService.RequestPurchase>();

    /**
     * Requests made while this instance waits for its binding to Play.
     */
    private final LinkedList<BillingRequest> pendingRequests = new LinkedList<BillingRequest>();

    /**
     * Gives each GET_PURCHASE_INFORMATION request a fresh nonce.
     */
    private static final SecureRandom random = new SecureRandom();

    /**
     * An inner class, so run can call makeRequestBundle, which uses this instance's package name.
     */
    private abstract class BillingRequest {
        /**
         * Sends the request with marketService.
         */
        abstract void run() throws RemoteException;

        /**
         * Play's billing service could not be reached for this request.
         */
        void onServiceUnavailable() {
        }
    }

    /**
     * Gives an instance made with new the context it works in; call once, before any request.
     */
    public void setContext(Context context) {
        // Without a base context, getPackageName and bindService cannot work. A ContextWrapper
        // takes its base context only once, so a second call throws.
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Nothing binds to this service; it is only started with intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        Logger.debug(TAG, "onStartCommand " + action);
        if (ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            ResponseHandler.purchaseResponse(intent.getStringExtra("inapp_signed_data"),
                    intent.getStringExtra("inapp_signature"));
        } else if (ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
            getPurchaseInformation(intent.getStringExtra("notification_id"));
        } else if (ACTION_RESPONSE_CODE.equals(action)) {
            // A missing response_code reads as RESULT_ERROR.
            checkResponseCode(intent.getLongExtra("request_id", -1),
                    Consts.ResponseCode.valueOf(intent.getIntExtra("response_code",
                            Consts.ResponseCode.RESULT_ERROR.ordinal())));
        }
        // A killed process is not restarted with a null intent, which is why the intent is read
        // here without a null check.
        return START_NOT_STICKY;
    }

    private Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        // Play reads the method, the API version and the caller's package from these keys on every
        // request.
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", getPackageName());
        return request;
    }

    /**
     * The answer reaches the observer's onBillingSupported; a Play service that cannot be reached
     * answers false.
     */
    public void checkBillingSupported() {
        runRequest(new BillingRequest() {
            @Override
            void run() throws RemoteException {
                Bundle response = marketService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
                // A missing RESPONSE_CODE counts as RESULT_ERROR, so billing is reported as
                // unsupported.
                int responseCode = response.getInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_ERROR.ordinal());
                Logger.debug(TAG, "CHECK_BILLING_SUPPORTED: " + Consts.ResponseCode.valueOf(responseCode));
                ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK.ordinal());
            }

            @Override
            void onServiceUnavailable() {
                ResponseHandler.checkBillingSupportedResponse(false);
            }
        });
    }

    /**
     * Asks Play to buy one item and opens Play's buy page. Play's response code reaches the
     * observer's onRequestPurchaseResponse; the purchase itself comes later as a purchase state
     * change.
     */
    public void requestPurchase(final String productId) {
        // Made before sending, so the immediate refusal, the service-unavailable path and the
        // later RESPONSE_CODE all report on the same object.
        final BillingService.RequestPurchase purchase = new BillingService.RequestPurchase(productId);
        runRequest(new BillingRequest() {
            @Override
            void run() throws RemoteException {
                Bundle request = makeRequestBundle("REQUEST_PURCHASE");
                request.putString("ITEM_ID", productId);
                Bundle response = marketService.sendBillingRequest(request);
                PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
                if (pendingIntent == null) {
                    // Play refused the request at once: its code is the answer.
                    Consts.ResponseCode responseCode = Consts.ResponseCode.valueOf(
                            response.getInt("RESPONSE_CODE", Consts.ResponseCode.RESULT_ERROR.ordinal()));
                    Logger.warn(TAG, "REQUEST_PURCHASE " + productId + ": " + responseCode);
                    ResponseHandler.responseCodeReceived(purchase, responseCode);
                    return;
                }
                // Stored before the buy page opens, because Play's RESPONSE_CODE for this request
                // can arrive as soon as the user acts.
                purchase.requestId = response.getLong("REQUEST_ID", -1);
                synchronized (sentRequests) {
                    sentRequests.put(purchase.requestId, purchase);
                }
                ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
            }

            @Override
            void onServiceUnavailable() {
                ResponseHandler.responseCodeReceived(purchase, Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
            }
        });
    }

    /**
     * Tells Play that the orders in the signed data have been handled, so it stops sending them.
     */
    public void confirmPurchase(String signedData) {
        // Only orders with a notification id can be confirmed. Data that is not JSON, or has no
        // such ids, sends nothing.
        ArrayList<String> notifyIds = new ArrayList<String>();
        ArrayList<PurchaseParser.Purchase> purchases = PurchaseParser.parse(signedData);
        if (purchases != null) {
            for (PurchaseParser.Purchase purchase : purchases) {
                if (purchase.notificationId != null) {
                    notifyIds.add(purchase.notificationId);
                }
            }
        }
        if (notifyIds.isEmpty()) {
            Logger.warn(TAG, "confirmPurchase: no notification id in " + signedData);
            return;
        }
        // Copied before queuing, because the request may run only after the binding completes.
        final String[] ids = notifyIds.toArray(new String[notifyIds.size()]);
        runRequest(new BillingRequest() {
            @Override
            void run() throws RemoteException {
                Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
                request.putStringArray("NOTIFY_IDS", ids);
                marketService.sendBillingRequest(request);
            }
        });
    }

    /**
     * Answers IN_APP_NOTIFY: Play then sends the purchase as PURCHASE_STATE_CHANGED.
     */
    private void getPurchaseInformation(String notifyId) {
        final String[] ids = new String[] { notifyId };
        runRequest(new BillingRequest() {
            @Override
            void run() throws RemoteException {
                Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
                request.putLong("NONCE", random.nextLong());
                request.putStringArray("NOTIFY_IDS", ids);
                marketService.sendBillingRequest(request);
            }
        });
    }

    private void checkResponseCode(long requestId, Consts.ResponseCode responseCode) {
        BillingService.RequestPurchase request;
        synchronized (sentRequests) {
            // Removed rather than read, so a repeated RESPONSE_CODE for the same id reaches the
            // observer only once. Ids without an entry are only logged.
            request = sentRequests.remove(requestId);
        }
        if (request == null) {
            Logger.debug(TAG, "RESPONSE_CODE " + responseCode + " for request " + requestId);
            return;
        }
        Logger.debug(TAG, "RESPONSE_CODE " + responseCode + " for purchase " + request.productId + " (" + request.requestId + ")");
        ResponseHandler.responseCodeReceived(request, responseCode);
    }

    /**
     * Sends at once when Play's service is bound; otherwise binds and sends once connected.
     */
    private void runRequest(BillingRequest request) {
        // The shared binder may have been bound by another instance.
        if (marketService != null) {
            send(request);
            return;
        }
        // Queued before binding so onServiceConnected finds it. If binding fails, every request
        // still queued in this instance, including earlier ones, is told the service is
        // unavailable.
        pendingRequests.add(request);
        if (!bindToMarketBillingService()) {
            BillingRequest pending;
            while ((pending = pendingRequests.poll()) != null) {
                pending.onServiceUnavailable();
            }
        }
    }

    private void send(BillingRequest request) {
        // The binder can be cleared between queuing and sending, for example by a disconnect or by
        // a failed call in another instance.
        if (marketService == null) {
            request.onServiceUnavailable();
            return;
        }
        try {
            request.run();
        } catch (RemoteException e) {
            Logger.warn(TAG, "MarketBillingService call failed", e);
            // Dropping the shared binder makes the next request from any instance bind again.
            marketService = null;
            request.onServiceUnavailable();
        }
    }

    private boolean bindToMarketBillingService() {
        try {
            // BIND_AUTO_CREATE starts Play's billing service if it is not running; a missing
            // permission surfaces as the SecurityException below.
            if (bindService(new Intent(MARKET_BILLING_SERVICE_ACTION), this, Context.BIND_AUTO_CREATE)) {
                return true;
            }
            Logger.error(TAG, "could not bind to MarketBillingService");
        } catch (SecurityException e) {
            Logger.error(TAG, "no permission to bind to MarketBillingService", e);
        }
        return false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.debug(TAG, "MarketBillingService connected");
        // Play's binder lives in another process, so this returns a Proxy.
        marketService = IMarketBillingService.Stub.asInterface(service);
        BillingRequest pending;
        // Queued requests are sent in the order they were added.
        while ((pending = pendingRequests.poll()) != null) {
            send(pending);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Logger.warn(TAG, "MarketBillingService disconnected");
        // The binding itself stays registered, so the system may call onServiceConnected again
        // when Play's service comes back.
        marketService = null;
    }

    /**
     * Ends this instance's binding to Play; a later request binds again.
     */
    public void unbind() {
        try {
            // unbindService throws IllegalArgumentException when this instance never bound; that
            // case is ignored.
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // not bound
        }
        // The binder is static, so this clears it for every instance, and their next requests bind
        // again.
        marketService = null;
    }
}
