/*
 * Holds one process-wide configuration object that setInstance replaces. getInstance throws
 * SDKException until one is set, which PurchaseController's request code catches to skip sending.
 * Subclasses supply the server mode, the region and the endpoint URLs.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

public abstract class ServerConfig {

  private static ServerConfig instance = null;

  public static ServerConfig getInstance() throws SDKException {
    if (instance == null) {
      throw new SDKException("ServerConfig is not initialized yet.");
    }
    return instance;
  }

  public static void setInstance(ServerConfig serverConfig) {
    instance = serverConfig;
  }

  public abstract Ralnevan.ServerMode getServerMode();

  public abstract String getHostUrl();

  public abstract String getAuthUrl();

  public abstract String getPaymentUrl();

  public abstract String getIabApiUrl();

  public abstract Ralnevan.Region getRegion();
}
