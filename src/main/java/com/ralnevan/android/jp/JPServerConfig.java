/*
 * Supplies the JP region's server settings: a server mode that callers set and read back (SANDBOX
 * until set), and four service URLs fetched from native code through JNIProxy. Each URL getter
 * sends a JSON request naming one native function by its ordinal, then caches the reply in its own
 * field so later calls skip the native round trip. The region is fixed to JP.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.Ralnevan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The JP mode implementation of server config.
 */
public final class JPServerConfig extends com.ralnevan.android.ServerConfig {
  /**
   * Starts as SANDBOX; getServerMode returns whatever setServerMode last stored, including null.
   */
  private Ralnevan.ServerMode serverMode = Ralnevan.ServerMode.SANDBOX;

  /**
   * Each URL cache field treats null as "not fetched yet", so if native code returns null the next
   * getter call asks again.
   */
  private String webHost = null;

  private String webUrl = null;

  private String sslWebUrl = null;

  private String iabApiUrl = null;

  /**
   * Sets the server mode.
   * 
   * @param sm the server mode.
   */
  public void setServerMode(final Ralnevan.ServerMode sm) {
    this.serverMode = sm;
  }

  /**
   * Gets the server mode.
   * 
   * @return the server mode.
   */
  @Override
  public Ralnevan.ServerMode getServerMode() {
    return this.serverMode;
  }

  /**
   * Sends {"method": ordinal} to JNIProxy.callNative and returns its reply; if put throws, the
   * request goes out without the method key.
   */
  private static String invokeNative(JNIProxy.NativeFunctions m) {
    JSONObject data = new JSONObject();
    try {
      data.put("method", m.ordinal());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return JNIProxy.callNative(data.toString());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getHostUrl() {
    // Fetched lazily on the first call and reused afterwards; the same pattern holds for the other
    // three URLs.
    if (webHost == null) {
      webHost = invokeNative(JNIProxy.NativeFunctions.GET_WEB_HOST);
    }
    return webHost;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getAuthUrl() {
    if (webUrl == null) {
      webUrl = invokeNative(JNIProxy.NativeFunctions.GET_WEB_URL);
    }
    return webUrl;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getPaymentUrl() {
    if (sslWebUrl == null) {
      sslWebUrl = invokeNative(JNIProxy.NativeFunctions.GET_SSL_WEB_URL);
    }
    return sslWebUrl;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getIabApiUrl() {
    if (iabApiUrl == null) {
      iabApiUrl = invokeNative(JNIProxy.NativeFunctions.GET_IAB_API_URL);
    }
    return iabApiUrl;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public final Ralnevan.Region getRegion() {
    // Always JP, whatever the server mode.
    return Ralnevan.Region.JP;
  }
}
