package com.ralnevan.android.iab;

import java.util.ArrayList;

/**
 * The requests and purchases that RalnevanBillingService hands to its observers.
 */
public final class BillingService {

    /**
     * A REQUEST_PURCHASE sent for one item. Its answer comes back as a RESPONSE_CODE broadcast
     * carrying requestId.
     */
    public static final class RequestPurchase {
        public final String productId;
        /**
         * Stays -1 until Play returns a REQUEST_ID; a request that Play refuses at once keeps -1.
         */
        long requestId = -1;

        RequestPurchase(String productId) {
            this.productId = productId;
        }
    }

    /**
     * One order of a purchase. requestId is the order's developer payload, which the purchase
     * request may have set to name the request it answers; otherwise it is null.
     */
    public static final class PurchaseData {
        public String orderId;
        /**
         * Null when the order has no developer payload.
         */
        public String requestId;
    }

    /**
     * The orders in the signed data; an empty list when there are none or the data is not JSON.
     */
    public static ArrayList<PurchaseData> parsePurchases(String signedData) {
        ArrayList<PurchaseData> purchaseDatas = new ArrayList<PurchaseData>();
        ArrayList<PurchaseParser.Purchase> purchases = PurchaseParser.parse(signedData);
        // Data that is not JSON gives null here, and data without orders gives an empty list;
        // callers receive an empty list in both cases and cannot tell them apart.
        if (purchases != null) {
            for (PurchaseParser.Purchase purchase : purchases) {
                PurchaseData purchaseData = new PurchaseData();
                purchaseData.orderId = purchase.orderId;
                purchaseData.requestId = purchase.developerPayload;
                purchaseDatas.add(purchaseData);
            }
        }
        return purchaseDatas;
    }
}
