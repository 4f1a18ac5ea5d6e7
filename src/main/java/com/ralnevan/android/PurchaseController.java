/*
 * Sends in-app purchase receipts (signed data plus signature) to a server and turns the replies
 * into dialogs. onPurchaseStateChanged first fires any registered completion callback and then
 * starts a PurchaseTask. The task writes the receipt into a private SharedPreferences file before
 * posting it. It removes the receipt only when the server reports success, an already-processed
 * receipt or an invalid signature. Receipts left behind are found later by
 * resendOrphanedPurchases, which asks the user and starts one task per receipt; the single
 * controller holds the callback map and the shared spinner that finishing tasks dismiss.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.WindowManager.BadTokenException;

import com.ralnevan.android.iab.BillingService;
import com.ralnevan.android.iab.BillingService.PurchaseData;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.util.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseController {
  /**
   * Name of the SharedPreferences file for unsent receipts. Each key is a receipt's signed data
   * and its value is the signature, so storing the same receipt twice overwrites one entry instead
   * of adding a second.
   */
  private static String orphanedDataPrefsName = "RalnevanNativeSdkOrphanedData";
  private static PurchaseController instance = null;
  private static String LOG_TAG = "PurchaseController";
  /**
   * Completion callbacks keyed by purchase request id. notifyPurchaseCompletion removes each one
   * as it fires, so a callback runs at most once.
   */
  private Map<String, Service.OnDialogComplete> pendingCallbacks;
  /**
   * Spinner shown during a resend. All tasks share it, and the first task to finish dismisses it
   * through dismissProgress.
   */
  private ProgressDialog progressDialog;

  public PurchaseController() {
    pendingCallbacks = new HashMap<String, Service.OnDialogComplete>();
  }

  /**
   * Creates the controller on the first call and returns that same object afterwards, so the
   * callback map and the spinner are shared by every caller.
   */
  public static PurchaseController getInstance() {
    if (instance == null) {
      instance = new PurchaseController();
    }
    return instance;
  }

  /**
   * The field is nulled after dismissing, so a later call, such as onPostExecute after
   * onCancelled, does nothing.
   */
  private void dismissProgress() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * One receipt pair read back from the orphaned-data file.
   */
  public final static class OrphanedPurchase {
    public String signedData = null;
    public String signature = null;
  }

  /**
   * Acts only for the Google market. It reads the current activity without a null check, so it
   * must run while an activity is held.
   */
  public final void resendOrphanedPurchases() {
    if (RalnevanPlatform.getInstance().getMarketCode() == Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET) {
      Activity activity = CurrentActivityHolder.getInstance().getActivity();
      SharedPreferences prefs = activity.getSharedPreferences(
          orphanedDataPrefsName, Context.MODE_PRIVATE);
      // get orphaned data
      final ArrayList<OrphanedPurchase> orphanedPurchases = new ArrayList<OrphanedPurchase>();
      // Each stored key is taken as signed data and its string value as the signature. Pairs
      // lacking a signature are logged and skipped but not removed.
      for (String signedData : prefs.getAll().keySet()) {
        OrphanedPurchase purchase = new OrphanedPurchase();
        purchase.signedData = signedData;
        purchase.signature = prefs.getString(signedData, null);
        if (purchase.signedData != null && purchase.signature != null) {
          orphanedPurchases.add(purchase);
        } else if (purchase.signedData == null && purchase.signature == null) {
          // nothing stored
          Logger.info(LOG_TAG, "Stored orphanedData is blank");
        } else {
          // data is broken
          Logger.error(LOG_TAG, "Stored orphanedData is broken:" + purchase);
        }
      }
      // check data and show dialog for resendOrphanedData
      if (!orphanedPurchases.isEmpty()) {
        // The dialog is shown only when at least one complete pair was found.
        ConfirmDialogController.YesNoClickListener listener = new ConfirmDialogController.YesNoClickListener() {
          public void onClickYes() {
            Logger.info(LOG_TAG, "Resend orphaned receipt.");
            // Closes any spinner left from an earlier resend before a new one is created.
            dismissProgress();
            Activity activity = CurrentActivityHolder.getInstance().getActivity();
            if (activity != null) {
              progressDialog = new ProgressDialog(activity);
              progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
              progressDialog.setMessage("購入データを\n送信中です...");
              progressDialog.setCancelable(false);
              progressDialog.show();
            }
            // Starts one task per receipt, and each task that clears its receipt deletes only its
            // own entry. For example, with three stored receipts three requests are posted, and
            // the spinner closes when the first reply arrives.
            for (OrphanedPurchase purchase : orphanedPurchases) {
              PurchaseTask task = new PurchaseTask();
              // The first argument is ignored; doSendRequest reads only the second and the third.
              task.execute("", purchase.signedData, purchase.signature);
            }
          }

          public void onClickNo() {
            Logger.info(LOG_TAG, "Resending orphaned receipt is canceled.");
          }
        };
        // If the dialog cannot be shown, the receipts stay stored, so a later call offers them
        // again.
        try {
          ConfirmDialogController.getInstance().showYesNoDialog("送信確認",
              "処理が完了していない注文データがあります。いますぐデータを送信し、注文処理を完了させますか？",
              "送信", "キャンセル", listener);
        } catch (SDKException e) {
          Logger.info(LOG_TAG, "show resending dialog failed.", e);
        }
      }
    }
  }

  /**
   * Posts one receipt on a background thread and turns the reply into dialogs and preference
   * changes. signedData and purchaseSignature are set inside doInBackground and read later by the
   * UI-thread callbacks.
   */
  public final class PurchaseTask extends AsyncTask<String, Integer, String> {
    private int status;
    private String signedData;
    private String purchaseSignature;
    private ProgressDialog progressDialog;

    @Override
    protected void onPreExecute() {
      Activity activity = CurrentActivityHolder.getInstance().getActivity();
      Logger.info(LOG_TAG, "sending purchase data...");
      if (activity != null) {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("購入データを送信中です...");
        progressDialog.setCancelable(false);
      }
    }

    @Override
    protected void onPostExecute(String response) {
      // A null response means there is no usable reply: a transport failure, an unset server
      // config, a non-200 status or an unreadable body.
      dismissProgress();
      if (response == null) {
        showNetworkErrorDialog();
      } else {
        JSONObject jobj;
        try {
          // A body that is not JSON is handled like a network error, so the stored receipt stays
          // for a retry.
          jobj = new JSONObject(response);
        } catch (JSONException e) {
          Logger.error(LOG_TAG, "Http response is not right json:" + response);
          showNetworkErrorDialog();
          return;
        }
        // A missing status defaults to 500, which falls to the default branch. For example, a
        // reply of {"ok":true} shows the purchase error dialog with code 500 and keeps the receipt
        // stored.
        final int status = jobj.optInt("status", 500);
        switch (status) {
        // Codes 0 and 200 both count as done and remove the stored receipt; 200 means the server
        // had already recorded it.
        case 0:
          Logger.info(LOG_TAG, "This purchase data was processed successfully.");
          onPurchaseSucceeded();
          // remove data from preference
          clearOrphanedData();
          break;
        case 200:
          Logger.warn(LOG_TAG, "This purchase data was already processed.");
          onPurchaseSucceeded();
          // remove data from preference
          clearOrphanedData();
          break;
        // Code 100 shows an error but leaves the receipt stored, so resendOrphanedPurchases offers
        // it again.
        case 100:
          Logger.error(LOG_TAG, "This purchase request was failed.");
          showPurchaseErrorDialog(status);
          break;
        // A receipt with an invalid signature is deleted so it is not resent.
        case 103:
          // write log for admin
          Logger.error(LOG_TAG, "This purchase signature was invalid.");
          // dialog for user
          showPurchaseErrorDialog(status);
          // remove data from preference
          clearOrphanedData();
          Logger.error(LOG_TAG, "Illegal data was removed:" + signedData);
          break;
        default:
          Logger.error(LOG_TAG, "Unknown purchase api response:" + jobj.toString());
          showPurchaseErrorDialog(status);
          break;
        }
      }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
      Logger.verbose(LOG_TAG, "PurchaseTask progress:" + progress[0]);
    }

    @Override
    protected String doInBackground(String... args) {
      return doSendRequest(args);
    }

    @Override
    protected void onCancelled() {
      Logger.verbose(LOG_TAG, "PurchaseTask cancelled.");
      // A cancelled task skips onPostExecute, so the spinner is closed here instead.
      dismissProgress();
    }

    /**
     * Returns the raw reply body, or null on any failure. args[0] is ignored, args[1] is the
     * signed data and args[2] is the signature.
     */
    private String doSendRequest(String... args) {
      status = 0;
      signedData = args[1];
      purchaseSignature = args[2];
      // store data before send request
      storeOrphanedData();
      // send signature and data to the server
      final String httpRequestBody = buildRequestBody(signedData, purchaseSignature);
      Logger.debug(LOG_TAG, "Http request body is " + httpRequestBody);
      final HttpResponse response;
      // do http post request & get response
      try {
        // executeRequest returns null when ServerConfig has not been set; that case reaches the
        // null check below and returns without logging headers.
        response = executeRequest(httpRequestBody);
      } catch (ClientProtocolException e) {
        Logger.info(LOG_TAG, "doSendRequest error", e);
        return null;
      } catch (IOException e) {
        Logger.info(LOG_TAG, "doSendRequest error", e);
        return null;
      }
      // Only an HTTP 200 reply is read. Its body is decoded as UTF-8 and returned unparsed for
      // onPostExecute.
      if (response != null && response.getStatusLine().getStatusCode() == 200) {
        Logger.debug(LOG_TAG, "sendPurchseRequest networking is ok.");
        String responseText = null;
        final HttpEntity responseEntity = response.getEntity();
        try {
          responseText = EntityUtils.toString(responseEntity, HTTP.UTF_8);
        } catch (Exception e) {
          Logger.info(LOG_TAG, "internal error", e);
          return null;
        }
        Logger.debug(LOG_TAG, "Http response is " + responseText);
        return responseText;

      }
      // no request was sent
      if (response == null) {
        return null;
      }
      // For any other HTTP status, the status line and every header are logged and null is
      // returned, which leads to the network error dialog.
      final StringBuffer responseHeaderText = new StringBuffer();
      for (Header header : response.getAllHeaders()) {
        responseHeaderText.append(header.getName() + ":" + header.getValue() + "\n");
      }
      Logger.error(LOG_TAG, "sendPurchseRequest network error:\n" + response.getStatusLine() + "\n"
          + responseHeaderText);
      return null;
    }

    /**
     * Uses the current activity without a null check. commit writes synchronously, so the entry is
     * saved before the request leaves, and a crash during the request still leaves it for
     * resendOrphanedPurchases.
     */
    private void storeOrphanedData() {
      // prepare Shared Preferences
      Activity activity = CurrentActivityHolder.getInstance().getActivity();
      SharedPreferences prefs = activity.getSharedPreferences(orphanedDataPrefsName,
          Context.MODE_PRIVATE);
      // Insert or Update
      Editor editor = prefs.edit();
      editor.putString(this.signedData, this.purchaseSignature);
      // Commit before send the request to the server.
      if (!editor.commit()) {
        Logger.error(LOG_TAG, "Writing orphanedData failed:" + this.signedData + ":"
            + this.purchaseSignature);
      }
    }

    /**
     * Removes only this task's key; other stored receipts are left untouched.
     */
    private void clearOrphanedData() {
      // prepare Shared Preferences
      Activity activity = CurrentActivityHolder.getInstance().getActivity();
      SharedPreferences prefs = activity.getSharedPreferences(orphanedDataPrefsName,
          Context.MODE_PRIVATE);
      Editor editor = prefs.edit();
      // Remove and call commit
      editor.remove(this.signedData);
      if (!editor.commit()) {
        Logger.error(LOG_TAG, "Clearing orphanedData failed:" + this.signedData);
      }
    }

    /**
     * Builds one JSON object with a fixed method name, the platform app id, the platform tag as
     * user id, and the receipt pair. If a put throws, the partly filled object is still returned.
     */
    private String buildRequestBody(String signedData, String purchaseSignature) {
      RalnevanPlatform platform = RalnevanPlatform.getInstance();
      String app_id = platform.getAppId();
      String user_id = platform.getTag();
      JSONObject jobj = new JSONObject();
      try {
        jobj.put("method", "google_checkout");
        jobj.put("app_id", app_id);
        jobj.put("user_id", user_id);
        jobj.put("signed_data", signedData);
        jobj.put("signature", purchaseSignature);
      } catch (JSONException e) {
        Logger.info(LOG_TAG, "json serialize error:", e);
      }
      return jobj.toString();
    }

    /**
     * Posts to a fixed path on the host, port and scheme taken from the configured IAB API URL.
     * The HttpPost holds only the path, and execute combines it with the HttpHost. Returns null if
     * ServerConfig has not been set.
     */
    private HttpResponse executeRequest(String body) throws ClientProtocolException, IOException {

      final SchemeRegistry sr = new SchemeRegistry();
      // Plain sockets on port 80 and SSL on port 443 are registered so that either scheme of the
      // configured URL can be used.
      sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      final SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
      sr.register(new Scheme("https", sf, 443));

      final HttpParams params = new BasicHttpParams();
      HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
      HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

      final Uri.Builder urib = new Uri.Builder();
      urib.path("/_api_currency_purchase");

      // A new connection manager and client are built for every request.
      final ClientConnectionManager connManager = new ThreadSafeClientConnManager(params, sr);
      final DefaultHttpClient httpClient = new DefaultHttpClient(connManager, params);

      final HttpPost httpPost = new HttpPost(urib.build().toString());
      httpPost.setHeader("Content-Type", "application/json");

      final String iabApiUrl;
      try {
        iabApiUrl = ServerConfig.getInstance().getIabApiUrl();
      } catch (SDKException e) {
        Logger.info(LOG_TAG, "SDK is not initialize yet", e);
        return null;
      }
      Logger.debug(LOG_TAG, "IAB API URL is " + iabApiUrl);
      Uri purchaseURI = Uri.parse(iabApiUrl);
      // Uri.getPort gives -1 when the URL names no port, and HttpHost treats -1 as the scheme's
      // default port.
      final HttpHost proxyHost = new HttpHost(purchaseURI.getHost(), purchaseURI.getPort(),
          purchaseURI.getScheme());

      // This must run before execute so the credentials are in place for the request.
      applyBasicAuth(proxyHost, httpClient);
      final StringEntity entity = new StringEntity(body, HTTP.UTF_8);
      entity.setContentEncoding(new BasicHeader("Content-Type", "application/json"));
      httpPost.setEntity(entity);
      Logger.debug(LOG_TAG, "HTTP Post is " + httpPost);

      return httpClient.execute(proxyHost, httpPost);
    }

    /**
     * Searches the debug config's basicAuth array for the first entry whose host equals the target
     * host name. It registers that entry's id and password for that host, port and realm only.
     * With no config, no match, or an entry missing host, realm, id or password, the search ends
     * with no credentials set; for example, if entry 0 lacks realm, a matching entry 1 is never
     * reached.
     */
    private void applyBasicAuth(HttpHost currentHost, DefaultHttpClient httpClient) {
      final JSONObject currentConfig = RalnevanPlatform.readDebugConfig();
      if (currentConfig != null) {
        try {
          final JSONArray basicAuth = currentConfig.getJSONArray("basicAuth");
          for (int i = 0; i < basicAuth.length(); i++) {
            final JSONObject x = basicAuth.getJSONObject(i);
            Logger.verbose(LOG_TAG, "Auth Candidate:" + x.optString("host"));
            final String host = x.getString("host");
            final String realm = x.getString("realm");
            final String id = x.getString("id");
            final String password = x.getString("password");
            if (host.equals(currentHost.getHostName())) {
              httpClient.getCredentialsProvider().setCredentials(
                  new AuthScope(currentHost.getHostName(), currentHost.getPort(), realm),
                  new UsernamePasswordCredentials(id, password));
              return;
            }
          }
        } catch (JSONException e) {
          // ignore, skip authorization
        }
      }
    }

    private void onPurchaseSucceeded() {
      Logger.info(LOG_TAG, "Purchase finished successfully.");
    }

    /**
     * Offers a retry or a cancel. Retry calls onPurchaseStateChanged, which starts a fresh task
     * for the same receipt or returns early if the SDK is no longer ready. Cancel shows a second
     * notice, and in both cases the stored receipt stays until a server reply clears it.
     */
    private void showNetworkErrorDialog() {
      Logger.error(LOG_TAG, "network error:" + signedData);
      final Activity activity = CurrentActivityHolder.getInstance().getActivity();
      if (activity == null) {
        return;
      }
      final OnClickListener retry = new OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          Logger.debug(LOG_TAG, "network error:retry.");
          onPurchaseStateChanged(PurchaseTask.this.signedData, PurchaseTask.this.purchaseSignature);
        }
      };
      final OnClickListener cancel = new OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          Logger.debug(LOG_TAG, "network error:cancel.");
          try {
            // Built with create so that the OK listener can dismiss it by reference.
            AlertDialog retryDialog = new AlertDialog.Builder(activity).create();
            final OnClickListener confirmRetry = new OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                retryDialog.dismiss();
              }
            };
            retryDialog.setTitle("ネットワークエラー");
            retryDialog.setMessage("購入データが送信\nできませんでした。\n\n再送するため、\nネットワーク接続を確認して\n再度購入ボタンを押して下さい。");
            retryDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", confirmRetry);
            retryDialog.setCancelable(false);
            retryDialog.show();
          } catch (BadTokenException e) {
            Logger.debug(LOG_TAG, "cannot show AlertDialog: is your activity running?\n"
                + "購入データが送信\nできませんでした。\n\n再送するため、\nネットワーク接続を確認して\n再度購入ボタンを押して下さい。", e);
          }
        }
      };
      // If the activity's window is no longer valid, show throws BadTokenException and the message
      // is only logged.
      try {
        new AlertDialog.Builder(activity).setTitle("ネットワークエラー")
            .setMessage("購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。")
            .setPositiveButton("再試行", retry).setNegativeButton("キャンセル", cancel).setCancelable(false)
            .show();
      } catch (BadTokenException e) {
        Logger.debug(LOG_TAG, "cannot show AlertDialog: is your activity running?\n"
            + "購入データが送信\nできませんでした。\n\nネットワーク接続を確認して\n再試行してください。", e);
      }
    }

    /**
     * Reports a rejected or unknown reply code with no retry button. Whether the receipt stays
     * stored depends on the branch in onPostExecute.
     */
    private void showPurchaseErrorDialog(int status) {
      Logger.error(LOG_TAG, "purchase error:" + status + ":" + signedData);
      ArrayList<PurchaseData> pds = BillingService.parsePurchases(signedData);
      final Activity activity = CurrentActivityHolder.getInstance().getActivity();
      if (activity == null) {
        return;
      }
      // display dialog and do not retry automatically
      final String errorMessage = "購入情報が正しくないか、\n既に購入済みです。\n"+
                                  "("+status+")";
      try {
        OnClickListener closeListener = new OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            Logger.warn(LOG_TAG, "invalid purchase data or already processed");
          }
        };
        new AlertDialog.Builder(activity).setTitle("購入エラー").setMessage(errorMessage)
        .setPositiveButton("OK", closeListener).setCancelable(true).show();
      } catch (BadTokenException e) {
        Logger.debug(LOG_TAG, "cannot show AlertDialog: is your activity running?\n" + errorMessage, e);
      }
    }

  }

  /**
   * For each parsed purchase that has an order id, removes and runs the callback registered under
   * its request id; purchases without an order id are only logged. Because the callback is removed
   * before it runs, a second notification for the same request finds nothing.
   */
  private void notifyPurchaseCompletion(ArrayList<PurchaseData> purchaseDatas) {
    Logger.debug(LOG_TAG, "notifyPurchaseCompletion:");
    for (PurchaseData purchaseData : purchaseDatas) {
      if (purchaseData.orderId != null) {
        Logger.debug(LOG_TAG, "complete:" + purchaseData.orderId);
        // The lookup key is the request id, not the order id logged above.
        final String orderId = purchaseData.requestId;
        if (pendingCallbacks == null) {
          Logger.warn(LOG_TAG, "OnPurchaseComplete map is not initialized:" + orderId);
          continue;
        }
        Service.OnDialogComplete callback = pendingCallbacks.remove(orderId);
        if (callback == null) {
          Logger.warn(LOG_TAG, "OnPurchaseComplete callback is not registered:" + orderId);
          continue;
        }
        Logger.debug(LOG_TAG, "Call OnPurchaseComplete callback:" + orderId);
        callback.onDismiss();
      } else {
        Logger.error(LOG_TAG, "There is no orderId:" + purchaseData.toString());
      }
    }
  }

  /**
   * Callbacks fire and data is sent only when Ralnevan is ready. Otherwise this returns without
   * storing anything, so the purchase is not kept for a later resend.
   */
  public final void onPurchaseStateChanged(String signedData, String purchaseSignature) {
    Logger.info(LOG_TAG, "purchaseStateChanged called back with data: " + signedData);
    // check framework status
    if (!Ralnevan.isReady()) {
      Logger.info(LOG_TAG, "Ralnevan system is not ready.");
      return;
    }
    Logger.debug(LOG_TAG, "send onPurchaseComplete callback");
    // notify purchase complete for developers
    ArrayList<PurchaseData> purchaseDatas = BillingService.parsePurchases(signedData);
    notifyPurchaseCompletion(purchaseDatas);
    // send signature and purchase data
    PurchaseTask task = new PurchaseTask();
    // A new task is used on each call, since an AsyncTask can be executed only once.
    task.execute("", signedData, purchaseSignature);
  }
}
