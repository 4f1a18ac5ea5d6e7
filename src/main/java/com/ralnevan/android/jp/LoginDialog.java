package com.ralnevan.android.jp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralnevan.android.Error;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.LoginFlags;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.jp.widget.FullScreenWebView;
import com.ralnevan.android.jp.widget.NgcoreWebViewClient;
import com.ralnevan.android.jp.widget.NgcoreWebViewClient.OkCallback;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.util.Logger;

import org.json.JSONObject;

/**
 * The implementation of JP premise login view.
 */
public final class LoginDialog extends Dialog {
  /**
   * The web view.
   */
  WebView webView;

  /**
   * The view client.
   */
  LoginWebViewClient viewClient = null;

  /**
   * Dialog content size in density-independent pixels, width first. The landscape pair is the
   * portrait pair swapped.
   */
  static final float[] LANDSCAPE_SIZE = new float[] { 440f, 280f };

  static final float[] PORTRAIT_SIZE = new float[] { 280f, 440f };

  private LinearLayout contentLayout;

  private boolean portrait;

  private boolean contentAdded = false;

  /**
   * Constructor with context.
   * 
   * @param context the activity context.
   */
  public LoginDialog(final Context context) throws SDKException {
    // The web view and its client are built here rather than in onCreate, so loadUrl can configure
    // the client before the dialog is first shown.
    super(context);
    this.webView = new FullScreenWebView(getContext());
    this.viewClient = new LoginWebViewClient(this.webView);
    this.webView.setWebViewClient(viewClient);
  }

  @Override
  protected final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.contentLayout = new LinearLayout(getContext());
    this.contentLayout.setOrientation(LinearLayout.VERTICAL);

    // This must run before any content is added, because Android rejects window features requested
    // after content exists.
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    final Display display = getWindow().getWindowManager().getDefaultDisplay();
    final Resources resources = getContext().getResources();
    final DisplayMetrics metrics = resources.getDisplayMetrics();
    float scale = metrics.density;

    Logger.verbose("JPLoginDialog", "display scale=" + scale);

    float[] showSize;
    // A square display, with equal width and height, counts as landscape. Orientation is read only
    // once, when the dialog is created.
    if (display.getWidth() < display.getHeight()) {
      // portrait
      showSize = PORTRAIT_SIZE;
    } else {
      showSize = LANDSCAPE_SIZE;
    }

    // Converts dp to whole pixels by rounding half up. At density 1.5, 440 x 280 dp becomes 660 x
    // 420 px.
    addContentView(this.contentLayout, new FrameLayout.LayoutParams(
      (int) (showSize[0] * scale + 0.5f), (int) (showSize[1] * scale + 0.5f)
    ));

    // The same test as the size choice. onPageFinished uses this flag to tell the page which
    // layout to apply.
    if (display.getWidth() < display.getHeight()) {
      this.portrait = true;
    } else {
      this.portrait = false;
    }

  }

  /**
   * Load a url in the login dialog.
   * 
   * @param url the url with hash tag appended.
   */
  public final void loadUrl(final String url, final LoginFlags loginFlags) {
    // With null flags nothing is configured or shown. The URL is still loaded with the client's
    // current settings.
    if (loginFlags != null) {
      if (loginFlags.timeoutEnabled) {
        if (this.viewClient != null) {
          // A timeout is set only when the flags ask for one. On expiry, native code gets error
          // 500.
          this.viewClient.setTimeout(10000);
          this.viewClient.setRetryCallback(new OkCallback() {
            @Override
            public void onOk() {

              // An empty URL is logged when the web view is gone.
              Logger.error("JPLoginDialog",
                "WebView is timeout!:"
                  + (LoginDialog.this.webView != null ? LoginDialog.this.webView.getUrl() : ""));

              Error error = new Error();
              error.setCode(500);
              error.setDescription("Error.  Request timeout.");
              if (LoginDialog.this.viewClient != null) {
                LoginDialog.this.viewClient.sendErrorToNative(error);
              }

            }
          });
        }
      }

      // show() runs first because it triggers onCreate, which creates contentLayout. contentAdded
      // stops the web view being added twice, since a view that already has a parent cannot be
      // added again.
      if (loginFlags.visible) {
        // show the web view
        show();
        if (!this.contentAdded) {
          this.contentLayout.addView(this.webView);
          this.contentAdded = true;
        }
      }

      final boolean progressEnabled = loginFlags.progressEnabled;
      if (this.viewClient != null) {
        this.viewClient.setProgressEnabled(progressEnabled);
      }

      final boolean delayNextLoad = loginFlags.delayNextLoad;
      if (this.viewClient != null) {
        this.viewClient.setDelayNextLoad(delayNextLoad);
      }
    }

    // load the url
    this.viewClient.loadUrl(url);
  }


  /**
   * Suppresses the search key and the long press menu key, and notifies native code when the back
   * key is pressed.
   * 
   * @param event Description of the key event.
   * @return true if the key event is suppressed.
   */
  @Override
  public final boolean dispatchKeyEvent(final KeyEvent event) {
     
    // check Search Key event 
    if (event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
      // The search key is consumed and never reaches the dialog.
      return true;
    }
    // check long press event
    if (RalnevanPlatform.isLongPressMenuSuppressed(event)) {
      return true;
    }

    // Only the key-down half of a back press notifies native code, so one press sends one cancel.
    if (event.getAction() == KeyEvent.ACTION_DOWN) {
      switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
          try {
            JSONObject data = new JSONObject();
            // Native code identifies the call by enum ordinal, so reordering NativeFunctions
            // changes the message.
            data.put("method", JNIProxy.NativeFunctions.LOGIN_DIALOG_ON_CANCEL.ordinal());
            JNIProxy.callNative(data.toString());
          } catch (Exception e) {
            Logger.info("JPLoginDialog", "json serialize error:", e);
          }

          // The event is still forwarded to the other handlers as usual.
          break;
        default:
      }
    }
    // Back still reaches the default handling, which cancels the dialog when it is cancelable.
    return super.dispatchKeyEvent(event);
  }

  /**
   * The subclass of login WebViewClient.
   */
  public final class LoginWebViewClient extends NgcoreWebViewClient {

    /**
     * Constructor with webView.
     * 
     * @param targetWebView the target webView.
     * @throws SDKException throws SDKException if error occured.
     */
    public LoginWebViewClient(final WebView targetWebView) throws SDKException {
      super(targetWebView);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onPageFinished(final WebView view, final String url) {
      // This runs after every page load. The page is expected to define layout_portrait and
      // layout_landscape.
      super.onPageFinished(view, url);

      // call layout_landscape if it is landscape mode and layout_portrait if it is portrait mode.
      if (LoginDialog.this.portrait) {
        view.loadUrl("javascript:layout_portrait();");
      } else {
        view.loadUrl("javascript:layout_landscape();");
      }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
      boolean loadingFinished = true;
      // Anything the base client handles is consumed here.
      if (super.shouldOverrideUrlLoading(view, url)) {
        // loading already handled by super handler
        loadingFinished = true;
      } else {
        Uri uri = Uri.parse(url);

        final String path = uri.getPath();

        // Only the path is compared, so these paths stay in the web view on any host. Every other
        // URL goes to an external app.
        if (path.equals("/_lg") || path.equals("/_logout") || path.equals("/_sdk_auth")
          || path.equals("/_sdk_chk2") || path.equals("/_sdk_chk_and_auth")) {

          // if url is _lg, _logout, _sdk_auth, _sdk_chk2, _sdk_chk_and_auth
          // we want to load this url in WebView itself.
          loadingFinished = false;

        } else {
          // url is outside of web access
          Logger.debug("JPLoginDialog", "show url in default browser:" + url);
          // start any application to handle this url.
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);
          view.getContext().startActivity(intent);

          // the url is not loaded in the web view
          loadingFinished = true;

        }
      }
      // true means the web view does not load the URL itself.
      return loadingFinished;
    }


    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onSessionCallback(final String url) throws SDKException {
      // pass to login controller
      LoginController.getInstance().handleLoginCallback(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onOauthCallback(final String url) throws SDKException {
      // pass to login controller
      LoginController.getInstance().handleTokenUpdateResponse(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onLoginSession(final String url) throws SDKException {
      // pass to login controller
      LoginController.getInstance().handleLoginRedirect(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onLoginCancel(final String url) throws SDKException {
      // pass to login controller
      LoginController.getInstance().closeDialog();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onOut(final String url) throws SDKException {
      // pass to login controller
      LoginController.getInstance().handleNgcoreCommand(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onCanLaunch(final String url) throws SDKException {
      // pass to login controller
      LoginController.getInstance().handleCanLaunch(url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onIabPurchase(final String url) throws SDKException {
      // cannot handle this url, ignore it
      Logger.warn("JPLoginDialog", "Cannot handle in-app billing command:" + url);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onReceivedError(final WebView view, final int errorCode,
      final String description, final String failingUrl) {

      // The web view's own error code and description are passed on unchanged.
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

      // Any failure while building or sending is logged and swallowed, so reporting never throws
      // out of a web view callback.
      try {
        JSONObject data = new JSONObject();
        data.put("method", JNIProxy.NativeFunctions.LOGIN_DIALOG_ON_ERROR.ordinal());
        data.put("error", error.toJson());
        JNIProxy.callNative(data.toString());
      } catch (Exception e) {
        Logger.info("JPLoginDialog", "json serialize error:", e);
      }
    }
  }
}
