/*
 * Hosts a full-screen-style WebView inside a dialog sized in dp by orientation, with an optional
 * header holding a close button. loadUrl applies LoginFlags to the web view client (timeout,
 * visibility, progress, delayed loads) and then hands it the URL. The client forwards page
 * commands either to WebDialogController or to native code as JSON through JNIProxy. Errors,
 * timeouts and dismissal are also reported to native code. Views are attached once, on the first
 * showDialog(), so setCloseButtonImage must be called before that for the header to appear.
 */
package com.ralnevan.android.jp;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoginFlags;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.WebDialogController;
import com.ralnevan.android.jp.widget.FullScreenWebView;
import com.ralnevan.android.jp.widget.NgcoreWebViewClient;
import com.ralnevan.android.jp.widget.NgcoreWebViewClient.OkCallback;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.util.Logger;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The implementation of JP web dialog.
 */
public final class WebDialog extends Dialog {
  /**
   * The web view.
   */
  WebView webView;

  /**
   * The view client.
   */
  WebDialogViewClient webViewClient;

  /**
   * Width and height in dp; they are converted to pixels with the display density in onCreate.
   */
  static final float[] LANDSCAPE_SIZE = new float[] { 440f, 280f };


  static final float[] PORTRAIT_SIZE = new float[] { 280f, 440f };


  /**
   * Created in onCreate, which Android runs on the first show(), so it is null until then.
   */
  private LinearLayout contentLayout;

  /**
   * Orientation as measured once at creation time.
   */
  private boolean portrait;

  /**
   * Guards showDialog so the header and web view are added to the layout only once.
   */
  private boolean viewAttached = false;

  /**
   * Stays null until setCloseButtonImage builds a header.
   */
  private LinearLayout headerLayout = null;

  /**
   * Constructor with context.
   * 
   * @param activityContext the activity context.
   */
  public WebDialog(final Context activityContext) throws SDKException {
    super(activityContext);
    this.webView = new FullScreenWebView(getContext());

    // The client wraps this dialog's web view and routes that view's navigation and errors.
    this.webViewClient = new WebDialogViewClient(this.webView);
    this.webView.setWebViewClient(this.webViewClient);
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.contentLayout = new LinearLayout(getContext());
    this.contentLayout.setOrientation(LinearLayout.VERTICAL);

    // Window features must be requested before any content is added, so this precedes
    // addContentView.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    final Display display = getWindow().getWindowManager().getDefaultDisplay();
    final Resources resources = getContext().getResources();
    final DisplayMetrics metrics = resources.getDisplayMetrics();
    float scale = metrics.density;

    Logger.verbose("JPWebDialog", "display scale=" + scale);

    float[] showSize;
    // Only a strictly taller display counts as portrait; a square display gets the landscape size.
    if (display.getWidth() < display.getHeight()) {
      // portrait
      showSize = PORTRAIT_SIZE;
    } else {
      showSize = LANDSCAPE_SIZE;
    }

    // dp are converted to pixels and rounded to the nearest integer: at density 1.5, landscape
    // gives 440*1.5+0.5 = 660.5 -> 660 and 280*1.5+0.5 = 420.5 -> 420.
    addContentView(this.contentLayout, new FrameLayout.LayoutParams(
      (int) (showSize[0] * scale + 0.5f), (int) (showSize[1] * scale + 0.5f)
    ));

    if (display.getWidth() < display.getHeight()) {
      this.portrait = true;
    } else {
      this.portrait = false;
    }

    // Every dismissal (close button, controller dismiss or cancel) sends WEBVIEW_DIALOG_ON_DISMISS
    // to native code.
    this.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        Logger.info("OnDismissListener",
          "onDismiss");

        try {
          JSONObject data = new JSONObject();
          data.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_DISMISS.ordinal());
          JNIProxy.callNative(data.toString());
        } catch (Exception e) {
          Logger.info("JPWebDialog", "json serialize error:", e);
        }
      }
    });
  }

  /**
   * Load a url in the web dialog.
   * 
   * @param url the url with hash tag appended.
   */
  public void loadUrl(final String url, final LoginFlags loginFlags) {
    // With null flags, none of the client settings change and the URL is simply loaded.
    if (loginFlags != null) {
      if (loginFlags.timeoutEnabled) {
        if (this.webViewClient != null) {
          // Sets a timeout of 10000 and a callback that runs when it expires.
          this.webViewClient.setTimeout(10000);
          this.webViewClient.setRetryCallback(new OkCallback() {
            @Override
            public void onOk() {

              // On expiry, a code 500 "Request timeout" error is sent to native code through the
              // same path as load errors.
              Logger.error("JPWebDialog",
                "WebView is timeout!:"
                  + (WebDialog.this.webView != null ? WebDialog.this.webView.getUrl() : ""));

              Error error = new Error();
              error.setCode(500);
              error.setDescription("Error.  Request timeout.");
              if (WebDialog.this.webViewClient != null) {
                WebDialog.this.webViewClient.sendErrorToNative(error);
              }

            }
          });
        }
      }

      // The dialog is shown before loading, so its views are attached by the time the page
      // renders.
      if (loginFlags.visible) {
        // show the web view
        showDialog();
      }

      // Progress and delay settings are rewritten on every call with flags, replacing values left
      // by earlier loads.
      final boolean progressEnabled = loginFlags.progressEnabled;
      if (this.webViewClient != null) {
        this.webViewClient.setProgressEnabled(progressEnabled);
      }

      final boolean delayNextLoad = loginFlags.delayNextLoad;
      if (this.webViewClient != null) {
        this.webViewClient.setDelayNextLoad(delayNextLoad);
      }
    }

    // load the url
    this.webViewClient.loadUrl(url);
  }

  /**
   * Show the webdialog.
   */
  public void showDialog() {
    // show() runs first because it triggers onCreate, which creates contentLayout. The header goes
    // in before the web view so the vertical layout places it on top.
    show();

    if (!this.viewAttached) {
      if (this.headerLayout != null) {
        this.contentLayout.addView(this.headerLayout);
      }
      this.contentLayout.addView(this.webView);
      this.viewAttached = true;
    }
  }

  /**
   * Set close button image.
   * 
   * @param closeButtonResId the image resource id.
   */
  public void setCloseButtonImage(final int closeButtonResId) {

    // A new button and header are built on each call.
    ImageButton closeButton = new ImageButton(this.getContext());
    closeButton.setImageResource(closeButtonResId);
    closeButton.setClickable(true);
    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        dismiss();
      }
    });

    closeButton.setPadding(0, 0, 0, 0);
    closeButton.setAdjustViewBounds(true);
    // The image is capped at 45 by 45 pixels; adjustViewBounds keeps its aspect ratio within that
    // cap.
    closeButton.setMaxHeight(45);
    closeButton.setMaxWidth(45);
    closeButton.setBackgroundResource(0);

    LinearLayout.LayoutParams layoutParams =
      new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT);

    // Each call replaces headerLayout; only the header present at the first showDialog() is
    // attached.
    this.headerLayout = new LinearLayout(this.getContext());
    this.headerLayout.setGravity(Gravity.RIGHT);
    this.headerLayout.addView(closeButton, layoutParams);
    // Header background colour behind the right-aligned close button.
    this.headerLayout.setBackgroundColor(Color.rgb(32, 93, 166));
    this.headerLayout.setPadding(0, 0, 0, 0);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean dispatchKeyEvent(final KeyEvent event) {

    // A suppressed long-press menu event is consumed; every other key gets the default dialog
    // handling.
    return RalnevanPlatform.isLongPressMenuSuppressed(event) ? true : super.dispatchKeyEvent(event);
  }

  /**
   * Client to handle callbacks from the web dialog.
   */
  public final class WebDialogViewClient extends NgcoreWebViewClient {
    /**
     * Constructor with web view.
     * 
     * @param targetWebView the target web view.
     * @throws SDKException throws SDKException if error occured.
     */
    public WebDialogViewClient(final WebView targetWebView) throws SDKException {
      super(targetWebView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      // Routing is left entirely to the base client.
      return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    protected void handleNgcoreCommand(final String url, final Bundle urlBundle)
      throws SDKException {

      // The base handling runs first, then the command is also forwarded to native code.
      super.handleNgcoreCommand(url, urlBundle);

      Uri uri = Uri.parse(url);
      String command = uri.getPath();
      // The leading slash is stripped from the path, so "/foo" becomes the command "foo".
      if (command.indexOf("/") == 0) {
        command = command.substring(1, command.length());
      }

      // Command parameters come from the encoded fragment, not the query string.
      String fragment = uri.getEncodedFragment();

      HashMap<String, String> parameters = parseQuery(fragment);

      try {
        JSONObject data = new JSONObject();
        // Builds {"method": ordinal, "command": name, "params": {key: value, ...}} and passes it
        // as a string to native code.
        data.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_NG_COMMAND.ordinal());

        JSONObject parameterJson = new JSONObject();
        // Using for-each loop for iteration over Map.entrySet()
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
          parameterJson.put(entry.getKey(), entry.getValue());
        }

        data.put("command", command);
        data.put("params", parameterJson);
        JNIProxy.callNative(data.toString());
      } catch (Exception e) {
        Logger.info("JPWebDialog", "json serialize error:", e);
      }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSessionCallback(final String url) throws SDKException {
      // cannot handle this url, ignore it
      Logger.warn("JPWebDialog", "Cannot handle session response command:" + url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOauthCallback(final String url) throws SDKException {
      // cannot handle this url, ignore it
      Logger.warn("JPWebDialog", "Cannot handle token update command:" + url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLoginSession(final String url) throws SDKException {
      // cannot handle this url, ignore it
      Logger.warn("JPWebDialog", "Cannot handle SSO login command:" + url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLoginCancel(final String url) throws SDKException {
      // cannot handle this url, ignore it
      Logger.warn("JPWebDialog", "Cannot handle login cancel command:" + url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onOut(final String url) throws SDKException {
      // pass to web dialog controller
      WebDialogController.getInstance().handleOut(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCanLaunch(final String url) throws SDKException {
      // pass to web dialog controller
      WebDialogController.getInstance().handleCanLaunch(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onIabPurchase(final String url) throws SDKException {
      // pass to web dialog controller
      WebDialogController.getInstance().handleIabPurchase(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onReceivedError(final WebView view, final int errorCode, final String description,
      final String failingUrl) {

      // Load errors keep the WebView's error code and description.
      Error error = new Error();
      error.setCode(errorCode);
      error.setDescription(description);

      // send this error to native code.
      sendErrorToNative(error);
    }

    /**
     * Sends an error to native code.
     * 
     * @param error The error received.
     */
    public void sendErrorToNative(final Error error) {

      // Builds {"method": WEBVIEW_DIALOG_ON_ERROR ordinal, "error": error JSON}; any failure,
      // including one from native code, is only logged.
      try {
        JSONObject data = new JSONObject();
        data.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_ERROR.ordinal());
        data.put("error", error.toJson());
        JNIProxy.callNative(data.toString());
      } catch (Exception e) {
        Logger.info("JPWebDialog", "json serialize error:", e);
      }
    }

  }
}
