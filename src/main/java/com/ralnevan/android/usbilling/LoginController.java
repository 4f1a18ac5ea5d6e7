/*
 * Platform login controller that shows the splash and login screens and relays session results to
 * every registered PlatformListener. Username/password login and checkLoginStatus both go through
 * SessionHandler with the same three-way callback. A player id means login is complete, no session
 * means login is required, and an Error means a login error. The constructor creates the
 * LoginScreenManager for the current activity, which showLoginDialog later uses to push and show
 * the registration screen.
 */
package com.ralnevan.android.usbilling;

import android.app.Activity;

import com.ralnevan.android.CurrentActivityHolder;
import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan.PlatformListener;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.us.screens.LoginRegistrationScreen;
import com.ralnevan.android.us.screens.LoginScreenManager;
import com.ralnevan.android.util.Logger;

public final class LoginController
extends com.ralnevan.android.LoginController {
  private static String logTag = "USLoginController";

  /**
   * LoginScreenManager is created against the activity that is current at construction;
   * showLoginDialog reaches it through getInstance.
   */
  public LoginController() throws SDKException {
    Logger.debug(logTag, "constructor of USLoginController called");
    LoginScreenManager.create(CurrentActivityHolder.getInstance().getActivity());
  }

  @Override
  public void loginWithUsernameAndPassword(final String username, final String password) {
    SessionHandler.SessionCallback cb = new SessionHandler.SessionCallback() {
      public void onSuccess(final String pid) {
        // Listeners are the key set of the platform's listener map, and each one is notified in
        // that set's iteration order.
        for (PlatformListener pl : RalnevanPlatform.getInstance().getListeners().keySet()) {
          pl.onLoginComplete(pid);
        }
      }

      public void onNoSession() {
        for (PlatformListener pl : RalnevanPlatform.getInstance().getListeners().keySet()) {
          pl.onLoginRequired();
        }
      }

      public void onError(Error error) {
        for (PlatformListener pl : RalnevanPlatform.getInstance().getListeners().keySet()) {
          pl.onLoginError(error);
        }
      }
    };
    SessionHandler.getInstance().login(username, password, cb);
  }


  @Override
  public void handleLoginCallback(String string) throws SDKException {
  }

  @Override
  public void handleTokenUpdateResponse(String string) {
  }

  public static void showScreen(int layoutId) {
    com.ralnevan.android.us.screens.SplashScreen.show(layoutId);
  }


  @Override
  public void logout() {
  }

  @Override
  public void hideSplashScreen() {
    com.ralnevan.android.us.screens.SplashScreen.hide();
  }

  @Override
  public void resumeLogin() {
  }

  @Override
  public void setupSessionCookies() {
  }

  @Override
  public void setAuthToken(String token, String tokenSecret, int expiresIn) {
  }

  @Override
  public void handleLoginRedirect(String string) {
  }

  @Override
  public void checkLoginStatus() throws SDKException {

    SessionHandler.SessionCallback cb = new SessionHandler.SessionCallback() {
      public void onSuccess(final String pid) {
        for (PlatformListener pl : RalnevanPlatform.getInstance().getListeners().keySet()) {
          pl.onLoginComplete(pid);
        }
      }

      public void onNoSession() {
        for (PlatformListener pl : RalnevanPlatform.getInstance().getListeners().keySet()) {
          pl.onLoginRequired();
        }
      }

      public void onError(Error error) {
        for (PlatformListener pl : RalnevanPlatform.getInstance().getListeners().keySet()) {
          pl.onLoginError(error);
        }
      }
    };
    // Same dispatch as loginWithUsernameAndPassword, but resumes an existing session instead of
    // logging in with credentials.
    SessionHandler.getInstance().resumeSession(cb);
  }

  @Override
  public void showLoginDialog() throws SDKException {
    Activity activity = CurrentActivityHolder.getInstance().getActivity();
    // Choosing a username is reported as login complete, with the username in the place where
    // session callbacks pass a player id.
    LoginRegistrationScreen lrs = new LoginRegistrationScreen(activity, new LoginRegistrationScreen.UsernameListener() {
      @Override
      public void onUsernameChosen(final String username) {
        for (PlatformListener pl : RalnevanPlatform.getInstance().getListeners().keySet()) {
          pl.onLoginComplete(username);
        }
      }
    });
    // The screen is pushed onto the navigation stack before the manager is shown, so it is on top
    // when the login UI appears.
    LoginScreenManager.getInstance().getNavController().push(lrs);
    LoginScreenManager.getInstance().show();
  }

  @Override
  public void handleCanLaunch(String string) {
  }

  @Override
  public void closeDialog() {
  }

  @Override
  public void handleNgcoreCommand(String string) {
  }

  @Override
  public void onLoginComplete() {
  }

}
