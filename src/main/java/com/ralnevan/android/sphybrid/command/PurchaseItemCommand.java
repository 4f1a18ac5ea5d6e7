/*
 * Runs an in-app purchase for the game page in three steps: a create-transaction request to the
 * game server, the Debit purchase dialog for the returned id, and a close-transaction request. The
 * outcome is reported to the page's JavaScript purchase callback. execute stores the activity and
 * callback id in fields that later steps read, so one instance handles one purchase at a time and
 * a new execute overwrites them. A mask view and a progress dialog cover the game until
 * notifyComplete removes them. Transactions that fail or are cancelled after creation are
 * cancelled through Debit, and cancelAllPendingTransaction sweeps any that remain pending.
 */
package com.ralnevan.android.sphybrid.command;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Debit;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.utils.Log;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseItemCommand implements Command {

    private static String TAG = "PurchaseItemCommand";
    /**
     * Codes sent to the page in place of a server code: 400 when the user cancels the Debit
     * dialog, 500 when a request, a JSON parse or a Debit step fails.
     */
    public static int ERROR_CODE_PURCHASING_CANCELED = 400;
    public static int ERROR_CODE_PURCHASING_FAILED = 500;

    protected WebGameFrameworkActivity activity;
    /**
     * Read from the cbid parameter and passed back as the first argument of the JavaScript
     * callback.
     */
    private String callbackId;
    /**
     * Null until the create request succeeds; showErrorAlertDialog cancels a transaction only when
     * this is set.
     */
    private String transactionID;
    /**
     * The constructor replaces this default client with the one passed in.
     */
    private AsyncHttpClient sClient = new AsyncHttpClient();
    /**
     * Created lazily and reused across purchases; the steps dismiss it and show it again instead
     * of making new dialogs.
     */
    protected ProgressDialog mDialog;

    public PurchaseItemCommand(AsyncHttpClient client) {
        sClient = client;
    }

    @Override
    public void execute(final WebGameFrameworkActivity activity, final Map<String, String> params) {

        this.activity = activity;
        // Clearing the id means a failure in the create step cannot cancel a transaction left over
        // from an earlier purchase.
        transactionID = null;

        // add cookie
        PersistentCookieStore myCookieStore = new PersistentCookieStore(activity);
        // A persistent cookie store for the activity is attached before each purchase, so both
        // requests carry the stored cookies.
        sClient.setCookieStore(myCookieStore);

        // The mask stays until notifyComplete removes it, on success and on every error path.
        activity.getGameViewController().addMaskView();

        if (mDialog == null) {
            mDialog = new ProgressDialog(activity);
            mDialog.setCancelable(false);
        }
        mDialog.setMessage("creating transaction...");
        mDialog.show();

        // cbid, item_id and qty may come from either the query or the fragment of the command URL.
        callbackId = params.get("cbid");
        String itemID = params.get("item_id");
        String qty = params.get("qty");
        Log.d(TAG, "execute PurchaseItemCommand");
        // Returns once the request is sent; the rest of the flow continues in the asynchronous
        // response handlers.
        createTransaction(itemID, qty);
    }

    public void createTransaction(String item_id, String qty) {

        Log.v(TAG, "begin createTransaction");

        RequestParams params = new RequestParams();
        params.put("item_id", item_id);
        params.put("qty", qty);

        Log.v(TAG, "Url: " + AppConfig.getCreateTransactionURL());

        params.put("device_name", "Android");

        Log.v(TAG, "params: " + params.toString());
        // The handler branches on the JSON body, not just the HTTP status: a body with success
        // false is reported with the server's own code, while a body that is not JSON goes through
        // onFailure with code 500.
        sClient.get(AppConfig.getCreateTransactionURL(), params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {

                        try {
                            JSONObject json = new JSONObject(response);
                            // A missing success key reads as false, so such a body takes the error
                            // branch.
                            boolean isSuccess = json.optBoolean("success");
                            if (!isSuccess) {
                                // a missing key yields 0.
                                int errorCode = json.optInt("errorCode");
                                String errorMessage = json.optString("errorMessage");

                                // not enough balance.
                                if (errorCode == 120) {
                                    showInsufficientCoinAlertDialog();
                                    notifyError(new Error(errorCode, errorMessage));
                                } else {
                                    Log.e(TAG, "createTransaction onSuccess error:" + errorCode + ":" + errorMessage);
                                    showErrorAlertDialog();
                                    notifyError(new Error(errorCode, errorMessage));
                                }
                            } else {
                                transactionID = json.optString("transactionId");
                                Log.i(TAG, isSuccess + ":" + transactionID);
                                // Only this branch moves on to the Debit dialog; every error
                                // branch ends the purchase through notifyError.
                                continueTransaction(transactionID);
                            }
                        } catch (JSONException e) {
                            // Reuses the failure path, so a malformed body reports code 500 with
                            // the exception text.
                            onFailure(e, "");
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String response) {
                        Log.e(TAG,
                                "createTransaction onFailure error:" + error.toString());
                        showErrorAlertDialog();
                        notifyError(new Error(ERROR_CODE_PURCHASING_FAILED, error.toString()));
                    }
                });
    }

    public void continueTransaction(final String transactionID) {

        // The progress dialog is hidden while Debit shows its own purchase dialog.
        mDialog.dismiss();
        Debit.continueTransaction(transactionID, new Debit.OnProcessTransactionWithDialogComplete() {

            @Override
            public void onSuccess(Debit.Transaction transaction) {
                Log.v(TAG, "continueTransaction Success:" + transaction.getId());
                // Closes using the id from the returned transaction, not the one passed in.
                closeTransaction(transaction.getId());
            }

            @Override
            public void onError(com.ralnevan.android.Error error) {
                Log.v(TAG, "continueTransaction Error:" + error.toJson().toString());
                // Error and cancel both cancel the transaction before reporting, the error as 500
                // and the cancel as 400.
                cancelTransaction(transactionID);
                notifyError(new Error(ERROR_CODE_PURCHASING_FAILED, error.toString()));
            }

            @Override
            public void onCancel() {
                Log.v(TAG, "continueTransaction cancel");
                cancelTransaction(transactionID);
                notifyError(new Error(ERROR_CODE_PURCHASING_CANCELED, "purchasing canceled"));
            }
        });
    }

    public void closeTransaction(final String transactionID) {

        // The dialog is shown again for the close request; the null check matters only when this
        // method runs without a prior execute.
        if (mDialog == null) {
            mDialog = new ProgressDialog(activity);
            mDialog.setCancelable(false);
        }
        mDialog.setMessage("closing transaction...");
        mDialog.show();

        Log.v(TAG, "begin closeTransaction");

        RequestParams params = new RequestParams();
        params.put("transactionId", transactionID);

        Log.v(TAG, "Url: " + AppConfig.getCloseTransactionURL());
        Log.v(TAG, "Params: " + params.toString());

        // As in createTransaction, success false or a failed request shows the error dialog, which
        // also cancels the transaction because transactionID is set by this point.
        sClient.get(AppConfig.getCloseTransactionURL(), params,
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            boolean success = json.optBoolean("success");
                            int errorCode = json.optInt("errorCode");
                            String errorMessage = json.optString("errorMessage");

                            if (!success) {
                                Log.e(TAG, "closeTransaction onSuccess error: " + errorCode + errorMessage);
                                showErrorAlertDialog();
                                notifyError(new Error(errorCode, errorMessage));
                                return;
                            }
                            Log.i(TAG, "closeTransaction success: " + success + ":" + transactionID);
                            // The page receives a null error code on success.
                            notifySuccess(transactionID);
                        } catch (JSONException e) {
                            Log.e(TAG, response);
                            onFailure(e, "");
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String response) {
                        Log.e(TAG,
                                "closeTransaction onFailure error:" + error.toString());
                        showErrorAlertDialog();
                        notifyError(new Error(ERROR_CODE_PURCHASING_FAILED, error.toString()));
                    }
                });
    }

    /**
     * Shown for the insufficient-balance code; unlike showErrorAlertDialog it cancels nothing, its
     * positive button opens the bank UI and Cancel only closes the alert.
     */
    private void showInsufficientCoinAlertDialog() {

        mDialog.dismiss();
        String alertMsg = "Sorry, you don't have enough MobaCoins.";

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(alertMsg)
                .setCancelable(false)
                .setPositiveButton("Get MobaCoin",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {

                                Service.showBankUi(new Service.OnDialogComplete() {

                                    @Override
                                    public void onDismiss() {
                                    }
                                });
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {
                            }
                        })
                .show();
    }

    /**
     * Sends the literal null as error code and the string "null" as description, e.g.
     * dispatchCompleteEvent(7,null,"null") for cbid 7.
     */
    public void notifySuccess(String transactionID) {
        String errorCode = "null";
        String description = "null";

        notifyComplete(errorCode, description);
    }

    /**
     * The numeric code is written unquoted into the JavaScript call, while the description is
     * quoted.
     */
    public void notifyError(Error err) {

        notifyComplete(String.valueOf(err.getCode()), err.getDescription());
    }

    /**
     * Also cancels this purchase's transaction, if one was created.
     */
    private void showErrorAlertDialog() {

        Log.v(TAG, "calling showErrorAlertDialog");
        mDialog.dismiss();
        String alertMsg = "Invalid purchase method. Try buying it again.";

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder
                .setMessage(alertMsg)
                .setCancelable(false)
                .setNegativeButton("OK",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int id) {

                            }
                        })
                .show();
        // Only the close step can fail with the id set; create-step failures see the null that
        // execute stored.
        if (transactionID != null) {
            cancelTransaction(transactionID);
        }
    }

    /**
     * Ends every purchase outcome: hides the dialog, removes the mask added by execute, refreshes
     * the balance button, then calls the page's purchaseCallback if window.sphybrid defines one.
     */
    private void notifyComplete(String errorCode, String description) {

        mDialog.dismiss();
        activity.getGameViewController().removeMaskView();
        activity.getGameViewController().updateBalanceButton();
        // the description and a non-numeric callback id are quoted as JS string literals so they cannot break out of it
        activity.getGameViewController().getWebView().invokeJS(
                "if(window.sphybrid && window.sphybrid.purchaseCallback)  " +
                        "window.sphybrid.purchaseCallback.dispatchCompleteEvent(" + toJsValue(callbackId) + "," + errorCode
                        + "," + JSONObject.quote(String.valueOf(description)) + ");");
    }

    /**
     * Turns the callback id into a JavaScript literal: null becomes null, "12" or "-3.5" stay bare
     * numbers, and anything else, such as "a1" or "1e3", becomes a quoted string.
     */
    private static String toJsValue(String value) {
        if (value == null) {
            return "null";
        }
        if (value.matches("-?\\d+(\\.\\d+)?")) {
            return value;
        }
        return JSONObject.quote(value);
    }

    /**
     * Asks Debit for the pending transaction ids and cancels each one; a failed lookup is only
     * logged. Being static, it reads and changes no purchase fields.
     */
    public static void cancelAllPendingTransaction() {
        Log.d(TAG, "calling cancelAllPendingTransaction");
        Debit.getPendingTransactions(new Debit.OnGetTransactionIdsComplete() {
            @Override
            public void onSuccess(ArrayList<String> transactionIds) {
                for (String transactionId : transactionIds) {
                    Log.d(TAG, "canceling transation : " + transactionId.toString());
                    cancelTransaction(transactionId);
                }
            }

            @Override
            public void onError(Error error) {
                Log.e(TAG,
                        "calcelAllPendingTransaction onError error:" + error.toString());
            }
        });
    }

    /**
     * Results are only logged and never reach the page or the purchase fields.
     */
    private static void cancelTransaction(String transactionId) {
        Log.v(TAG, "calling cancelTransaction");

        Debit.cancelTransaction(transactionId, new Debit.OnProcessTransactionComplete() {
            @Override
            public void onSuccess(Debit.Transaction transaction) {
                Log.d(TAG, "canceled transation : " + transaction.getId());
            }

            @Override
            public void onError(Error error) {
                Log.e(TAG, "cancelTransaction onError error");
            }
        });
    }

}
