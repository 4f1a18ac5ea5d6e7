/*
 * Holds one process-wide web dialog handler that setInstance replaces. getInstance throws
 * SDKException until one is set, so it must be set before first use. Subclasses open a URL, show
 * and dismiss the dialog, and receive URLs through handleOut, handleCanLaunch and
 * handleIabPurchase.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

public abstract class WebDialogController {

  private static WebDialogController instance = null;

  public static WebDialogController getInstance() throws SDKException {
    if (instance == null) {
      throw new SDKException("WebDialogController is not initialized yet.");
    }
    return instance;
  }

  public static void setInstance(WebDialogController webDialogController) {
    instance = webDialogController;
  }

  public abstract void open(String url) throws SDKException;

  public abstract void show() throws SDKException;

  public abstract void handleOut(String url);

  public abstract void dismiss();

  public abstract void handleCanLaunch(String url);

  public abstract void handleIabPurchase(String url);

}
