/*
 * BillingReceiver accepts three Play billing broadcast actions and hands each one to
 * RalnevanBillingService through startService with an explicit intent. Purchase state changes and
 * response codes keep their action names. The IN_APP_NOTIFY action is renamed to the service's own
 * GET_PURCHASE_INFORMATION action. Any other action is only logged.
 */
package com.ralnevan.android.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.ralnevan.android.util.Logger;

import java.util.Iterator;

/**
 * Receives Play billing broadcasts and forwards each one to RalnevanBillingService through an
 * explicit intent.
 */
public class BillingReceiver extends BroadcastReceiver  {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
            // getStringExtra returns null for an absent extra, and such nulls are copied into the
            // forwarded intent as they are.
            String signedData = intent.getStringExtra("inapp_signed_data");
            String signature = intent.getStringExtra("inapp_signature");
			// setClass makes the forwarded intent explicit, so only RalnevanBillingService receives
			// it.
			Intent in = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
			in.setClass(context, RalnevanBillingService.class);
			in.putExtra("inapp_signed_data", signedData);
			in.putExtra("inapp_signature", signature);
            context.startService(in);
        } else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action)) {
        	// Every extra is logged at debug level before notification_id is checked, so even a
        	// rejected notice shows what it carried.
        	Bundle extras = intent.getExtras();
        	if (null != extras) {
        		Iterator<String> i = extras.keySet().iterator();
				String key;
				while (i.hasNext()) {
					key = i.next();
					Logger.debug("BillingReceiver", "Extra[" + key + "] = " + extras.get(key));
				}
        	}
            String notifyId = intent.getStringExtra("notification_id");
            // A missing or empty notification_id ends handling here, and no service is started.
            if (null == notifyId || 0 == notifyId.length()) {
            	Logger.warn("BillingReceiver", "onReceive IN_APP_NOTIFY, but notification_id is blank.");
            	return;
            }
        	Logger.info("BillingReceiver", "notifyId: " + notifyId);
			Intent in = new Intent("com.ralnevan.android.iab.GET_PURCHASE_INFORMATION");
			in.setClass(context, RalnevanBillingService.class);
			in.putExtra("notification_id", notifyId);
            context.startService(in);
        } else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
            // A missing request_id is forwarded as -1, and a missing response_code defaults to the
            // ordinal of RESULT_ERROR, so the service sees an error. Codes travel as enum
            // ordinals, so reordering Consts.ResponseCode changes how they are read.
            long requestId = intent.getLongExtra("request_id", -1);
            int responseCodeIndex = intent.getIntExtra("response_code",
                    Consts.ResponseCode.RESULT_ERROR.ordinal());
			Intent in = new Intent("com.android.vending.billing.RESPONSE_CODE");
			in.setClass(context, RalnevanBillingService.class);
			in.putExtra("request_id", requestId);
			in.putExtra("response_code", responseCodeIndex);
            context.startService(in);
        } else {
        	Logger.warn("BillingReceiver", "unexpected action: " + action);
		}
    }
}
