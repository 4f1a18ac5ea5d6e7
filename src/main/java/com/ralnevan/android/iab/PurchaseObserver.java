package com.ralnevan.android.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.ralnevan.android.util.Logger;

/**
 * Receives the answers of in-app billing. Register it with ResponseHandler.register. The activity
 * starts Play's buy page; purchase state changes are delivered through the handler.
 */
public abstract class PurchaseObserver {
    private static final String TAG = "PurchaseObserver";
    private final Activity activity;
    private final Handler handler;

    public PurchaseObserver(Activity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
    }

    /**
     * The answer to RalnevanBillingService.checkBillingSupported.
     */
    public abstract void onBillingSupported(boolean supported);

    /**
     * Play's response code for a purchase request. RESULT_OK only means the request was taken;
     * the purchase itself is reported through onPurchaseStateChange.
     */
    public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    /**
     * A purchase changed state. signedData is Play's JSON, signature its signature.
     */
    public abstract void onPurchaseStateChange(String signedData, String signature);

    /**
     * Called by ResponseHandler with Play's PURCHASE_INTENT. A failed launch is only logged, so
     * the observer gets no further callback for that request.
     */
    final void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
        try {
            // The empty fill-in intent and zero flags launch the pending intent exactly as Play
            // built it, from this activity.
            activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            Logger.error(TAG, "cannot start the buy page", e);
        }
    }

    final void postPurchaseStateChange(final String signedData, final String signature) {
        // Only this callback is posted to the handler's thread; the other callbacks run directly
        // on the thread that delivers the answer.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onPurchaseStateChange(signedData, signature);
            }
        });
    }
}
