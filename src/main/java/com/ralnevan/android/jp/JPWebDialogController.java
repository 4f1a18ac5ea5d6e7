/*
 * Runs the JP web dialog: creates a WebDialog on the current activity, loads URLs into it with
 * session cookies set, and shows or dismisses it. The webDialog field is shared by every method
 * and is replaced by each open(); closeButtonResId is reapplied to each new dialog. Commands
 * raised by the page come back through handleCanLaunch, handleOut and handleIabPurchase. These
 * parse the URL parameters, check installed apps or launch them, and either answer the page
 * through a javascript: URL or hand off to the login controller or platform.
 */
package com.ralnevan.android.jp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.ralnevan.android.CurrentActivityHolder;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.LoginFlags;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.UrlParams;

import java.util.ArrayList;
import java.util.List;

/**
 * The implementation of JP webview dialog controller.
 */
public final class JPWebDialogController extends com.ralnevan.android.WebDialogController {
  /**
   * The web dialog.
   */
  private WebDialog webDialog;

  /**
   * Constructor.
   * 
   * @throws SDKException
   */
  public JPWebDialogController() throws SDKException {
    // Create dialog.
    Logger.verbose("JPWebDialogController",
      "constructor of JPWebDialogController called");
    // Building a dialog up front lets show() and setCloseButtonResId work before the first open().
    createWebDialog();
  }

  /**
   * Zero means no custom close button; any other value is applied to every WebDialog that
   * createWebDialog builds, so it survives the recreation in open().
   */
  int closeButtonResId = 0;

  /**
   * {@inheritDoc}
   */
  @Override
  public void open(final String url) throws SDKException {

    // Each open() replaces the previous WebDialog object with a new one; the old one is not
    // dismissed here.
    createWebDialog();

    // Default flags are used; WebDialog.loadUrl shows the dialog only if visible is set and arms
    // the timeout only if timeoutEnabled is set.
    LoginFlags loginFlags = new LoginFlags();

    // Cookies are set before the load so the request carries the current session.
    LoginController.getInstance().setupSessionCookies();
    webDialog.loadUrl(url, loginFlags);

    Logger.verbose("JPWebDialogController", "loading url:" + url);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void show() throws SDKException {
    // After dismiss() there is no dialog to show until the next open().
    if (webDialog == null) {
      return;
    }
    // A dialog that is already visible is dismissed and then shown again; that dismissal fires
    // WebDialog's dismiss listener, which notifies native code.
    if (webDialog.isShowing()) {
      webDialog.dismiss();
    }

    // Cookies are refreshed again before showing, since they may have changed since open().
    LoginController.getInstance().setupSessionCookies();
    webDialog.showDialog();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized void dismiss() {
    // Only a dialog that is showing is dismissed and dropped; one that is not showing keeps its
    // reference, so a later show() can still display it.
    if (webDialog != null) {
      if (webDialog.isShowing()) {
        webDialog.dismiss();
        webDialog = null;
      }
    }

    // The WebDialog will be recreated on the next time open() is called.
  }

  /**
   * Set close button resource id.
   * 
   * @param resId the resource id of close button image.
   */
  public void setCloseButtonResId(final int resId) {
    // The id is stored for dialogs created later and also applied to the current one; the header
    // it builds is attached only on that dialog's first showDialog().
    this.closeButtonResId = resId;
    webDialog.setCloseButtonImage(this.closeButtonResId);
  }

  /**
   * Create WebDialog for webdialog controller.
   */
  private void createWebDialog() throws SDKException {
    try {
      // The dialog needs the current activity as its context; an SDKException is logged and
      // rethrown, so both the constructor and open() fail with it.
      webDialog = new WebDialog(CurrentActivityHolder.getInstance().getActivity());

      if (this.closeButtonResId != 0) {
        webDialog.setCloseButtonImage(this.closeButtonResId);
      }

    } catch (SDKException e) {
      Logger.info("JPWebDialogController", "createWebDialog error:", e);
      throw e;
    }
  }

  /**
   * Checks which of the given packages can handle the url and reports the result to the web
   * dialog.
   * 
   * @param urlWithParams The url with params.
   */
  @Override
  public void handleCanLaunch(final String urlWithParams) {
    // The result is reported as can_launch(status): 0 means nothing matched; otherwise status is
    // the 1-based position of the first listed package that is installed. For example, with
    // packages "a:b:c" and only b and c installed, status is 2 and can_launch(2) is loaded.
    Bundle urlBundle = UrlParams.parseUrl(urlWithParams);

    Logger.debug("JPWebDialogController", "urlBundle=" + urlBundle);

    // Without a url parameter nothing happens and the page gets no callback.
    if (urlBundle.containsKey("url")) {
      String outValue = urlBundle.getString("url");

      Uri uri = Uri.parse(outValue);

      Intent intent = new Intent(Intent.ACTION_VIEW, uri);

      final Activity activity = CurrentActivityHolder.getInstance().getActivity();
      // Flags 0 lists every activity that can VIEW this URI; only their package names are kept for
      // the membership test.
      List<ResolveInfo> installAppList =
        activity.getPackageManager().queryIntentActivities(intent, 0);

      Logger.debug("JPWebDialogController", "installAppList" + installAppList);
      List<String> packageNameList = new ArrayList<String>();
      for (ResolveInfo resolveInfo : installAppList) {
        packageNameList.add(resolveInfo.activityInfo.packageName);
      }

      // Parsing URL parameters
      String packages = null;
      String[] packageNameArray = null;
      if (urlBundle.containsKey("packages")) {
        packages = urlBundle.getString("packages");
        // An empty packages value is treated like a missing one, so the any-handler rule below
        // applies.
        if (packages != null && packages.length() > 0) {
          packageNameArray = packages.split(":");
        }
      }

      // Checking apps availability.
      int status = 0;
      if (packageNameArray != null) {
        for (int i = 0; i < packageNameArray.length; i++) {
          Logger.debug("JPWebDialogController", "packageName=" + packageNameArray[i]);
          if (packageNameList.contains(packageNameArray[i])) {
            // The position is shifted by one so that 0 stays free to mean "none found".
            status = i + 1;
            break;
          }
        }
      } else {
        // If no "packages" parameter, checks whether any app can handle the url.
        if (packageNameList.size() > 0) {
          // found
          status = 1;
        }
      }

      String javascriptCallback = "javascript:can_launch(" + status + ");";

      // The answer is loaded invisibly (visible false), so this call never shows the dialog. The
      // timeout is armed and loads are not delayed.
      LoginFlags loginFlags = new LoginFlags();
      loginFlags.progressEnabled = true;
      loginFlags.visible = false;
      loginFlags.timeoutEnabled = true;
      loginFlags.delayNextLoad = false;

      webDialog.loadUrl(javascriptCallback, loginFlags);

      Logger.verbose("JPWebDialogController", "loading url:" + javascriptCallback);

    }
  }

  /**
   * Opens the url in an external application.
   * 
   * @param urlWithParams The url with params.
   */
  @Override
  public void handleOut(final String urlWithParams) {
    // Three cases are handled. A URL on the app's own scheme completes login. Any other URL opens
    // the first listed installed package, or, when no packages are given, whatever app handles it.
    Bundle urlBundle = UrlParams.parseUrl(urlWithParams);

    Logger.debug("JPWebDialogController", "urlBundle=" + urlBundle);

    if (urlBundle.containsKey("url")) {
      final Activity activity = CurrentActivityHolder.getInstance().getActivity();
      String outValue = urlBundle.getString("url");

      Uri uri = Uri.parse(outValue);
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);

      String appId = RalnevanPlatform.getInstance().getAppId();

      // The app-specific scheme is "ralnevan-jp-" plus the app id; with app id 123 that is
      // "ralnevan-jp-123". Such a URL only finishes login and launches nothing.
      if (intent.getScheme().equals("ralnevan-jp-" + appId)) {
        // When URL scheme is "ralnevan-jp-{appId}://", notify the login controller
        try {
          LoginController loginController = LoginController.getInstance();
          RalnevanPlatform.getInstance().getTag();
          loginController.onLoginComplete();
        } catch (SDKException e) {
          e.printStackTrace();
        }


      } else {

        // For the shared "ralnevan-jp" scheme, the host's package name is appended with "&" (so it
        // joins an existing query) and the intent is rebuilt from the new URI.
        if (intent.getScheme().equals("ralnevan-jp")) {
          outValue += "&packageName=" + activity.getComponentName().getPackageName();
          uri = Uri.parse(outValue);
          intent = new Intent(Intent.ACTION_VIEW, uri);
        }

        Logger.debug("JPWebDialogController", "handleNgcoreCommand out uri=" + uri);
        Logger.debug("JPWebDialogController", "handleNgcoreCommand out intent=" + intent);

        // Handlers are looked up for the rebuilt intent, so they match the URI that is actually
        // launched.
        List<ResolveInfo> installAppList =
          activity.getPackageManager().queryIntentActivities(intent, 0);

        Logger.debug("JPWebDialogController", "installAppList" + installAppList);
        List<String> packageNameList = new ArrayList<String>();
        for (ResolveInfo resolveInfo : installAppList) {
          packageNameList.add(resolveInfo.activityInfo.packageName);
          Logger.debug("JPWebDialogController", " packageNameList.add("
            + resolveInfo.activityInfo.packageName);
        }

        // Parsing URL parameters
        String packages = null;
        String[] packageNameArray = null;
        if (urlBundle.containsKey("packages")) {
          packages = urlBundle.getString("packages");
          if (packages != null && packages.length() > 0) {
            // The value is a colon-separated list in priority order.
            packageNameArray = packages.split(":");
          }
        }
        // Starting activity
        if (packageNameArray != null) {
          for (int i = 0; i < packageNameArray.length; i++) {
            Logger.debug("JPWebDialogController", "startActivity packageName=" + packageNameArray[i]);
            // The first listed package that is installed wins and the intent is pinned to it; if
            // none is installed, nothing is launched.
            if (packageNameList.contains(packageNameArray[i])) {
              Logger.debug("JPWebDialogController", "startActivity packageName found");
              intent.setPackage(packageNameArray[i]);
              activity.startActivity(intent);
              break;
            }
          }
        } else {
          // If no "packages" parameter, start any app that can handle the url.
          if (packageNameList.size() > 0) {
            // With no package pinned, Android picks which app handles the URL.
            activity.startActivity(intent);
          }
        }
      }
    }
  }

  /**
   * handleIabPurchase delegate
   */
  @Override
  public void handleIabPurchase(String url) {
    Bundle urlBundle = UrlParams.parseUrl(url);
    Logger.debug("JPWebDialogController", "urlBundle=" + urlBundle);

    // Purchase commands without order_id are ignored.
    if (urlBundle.containsKey("order_id")) {
      String orderId = urlBundle.getString("order_id");
      String productId = urlBundle.getString("product_id");
      String type = urlBundle.getString("type");
      String unitPrice = urlBundle.getString("unit_price");
      String location = urlBundle.getString("location");
      // When invoked, this callback reloads the auth URL plus "/_coin_vc_done" visibly in the
      // current dialog, with cookies set first, but only while a dialog exists.
      Service.OnDialogComplete dialogComplete = new Service.OnDialogComplete() {
        @Override
        public void onDismiss() {
          if (webDialog != null) {
            try {
              LoginController.getInstance().setupSessionCookies();
              String vcDoneUrl = ServerConfig.getInstance().getAuthUrl() + "/_coin_vc_done";
              LoginFlags loginFlags = new LoginFlags();
              loginFlags.visible = true;
              webDialog.loadUrl(vcDoneUrl, loginFlags);
            } catch (SDKException e) {
              Logger.debug("JPWebDialogController",
                "cannot show coin purchase complete page.", e);
            }
          }
        }
      };

      // The market is synced once per purchase command that has an order_id.
      RalnevanPlatform.getInstance().syncMarket();
    }
  }
}
