/*
 * Routes billing answers from RalnevanBillingService to the single PurchaseObserver held in a
 * static field. register and the lookup share the class lock, while observer callbacks run outside
 * it. Each forwarder fetches the observer once and, when none is registered, drops the answer
 * after a warning.
 */
package com.ralnevan.android.iab;

import android.app.PendingIntent;
import android.content.Intent;

import com.ralnevan.android.util.Logger;

/**
 * Hands the answers of RalnevanBillingService to the registered observer. Answers that arrive
 * while no observer is registered are dropped.
 */
public final class ResponseHandler {
    private static final String TAG = "ResponseHandler";
    private static PurchaseObserver purchaseObserver;

    /**
     * Only one observer is kept; registering another replaces it.
     */
    public static synchronized void register(PurchaseObserver observer) {
        purchaseObserver = observer;
    }

    /**
     * Callers keep the result in a local, so a concurrent register cannot swap it between their
     * null check and the call.
     */
    private static synchronized PurchaseObserver observer() {
        if (purchaseObserver == null) {
            Logger.warn(TAG, "no purchase observer is registered");
        }
        return purchaseObserver;
    }

    static void checkBillingSupportedResponse(boolean supported) {
        PurchaseObserver observer = observer();
        if (observer != null) {
            observer.onBillingSupported(supported);
        }
    }

    static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
        PurchaseObserver observer = observer();
        if (observer != null) {
            observer.startBuyPageActivity(pendingIntent, intent);
        }
    }

    static void responseCodeReceived(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        PurchaseObserver observer = observer();
        if (observer != null) {
            observer.onRequestPurchaseResponse(request, responseCode);
        }
    }

    static void purchaseResponse(String signedData, String signature) {
        PurchaseObserver observer = observer();
        if (observer != null) {
            // Unlike the other forwarders, this one runs the callback later on the observer's
            // handler instead of the current thread.
            observer.postPurchaseStateChange(signedData, signature);
        }
    }
}
