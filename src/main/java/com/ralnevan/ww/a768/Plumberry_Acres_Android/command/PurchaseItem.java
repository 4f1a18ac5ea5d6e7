/*
 * Purchase command whose success hook closes the purchase dialog and refreshes the balance button.
 * It then reports the completed transaction to the game server by loading a completion URL in the
 * game web view.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android.command;

import com.loopj.android.http.AsyncHttpClient;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.command.PurchaseItemCommand;

public class PurchaseItem extends PurchaseItemCommand {
    public PurchaseItem(AsyncHttpClient sClient) {
        super(sClient);
    }    
    
    @Override
    public void notifySuccess(String transactionId) {
        mDialog.dismiss();
        activity.getGameViewController().updateBalanceButton();
        
        // The transaction id is appended to the query without encoding, so it is sent exactly as
        // received.
        final String url = "http://"+ AppConfig.getGameServer()+ "/_nouen_shop_comp_by_client?transactionId=" + transactionId;
        activity.getGameViewController().getWebView().loadUrl(url);
    }
}
