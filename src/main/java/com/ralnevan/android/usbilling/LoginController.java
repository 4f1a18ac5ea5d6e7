package com.ralnevan.android.usbilling;

import android.app.Activity;

import com.ralnevan.android.ActivityHolder;
import com.ralnevan.android.BaseLoginController;
import com.ralnevan.android.Error;
import com.ralnevan.android.Ralnevan.PlatformListener;
import com.ralnevan.android.SdkCore;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.us.screens.LoginRegistrationScreen;
import com.ralnevan.android.us.screens.LoginScreenManager;
import com.ralnevan.android.util.SdkLog;

/**
 * Login handling that forwards session results to every registered platform listener. Many
 * operations here do nothing.
 */
public final class LoginController
extends BaseLoginController {
  private static String logTag = "USLoginController";

  /**
   * Screen management is set up on the current activity at construction, so an activity must be
   * held by then.
   */
  public LoginController() throws SDKException {
    SdkLog.debug(logTag, "constructor of USLoginController called");
    LoginScreenManager.init(ActivityHolder.getInstance().getActivity());
  }

  @Override
  public void login(final String username, final String password) {
    // Each outcome is broadcast to every listener in the map's key set.
    SessionHandler.SessionCallback cb = new SessionHandler.SessionCallback() {
      public void onSuccess(final String pid) {
        for (PlatformListener pl : SdkCore.getInstance().getPlatformListeners().keySet()) {
          pl.onLoginComplete(pid);
        }
      }

      public void onNoSession() {
        for (PlatformListener pl : SdkCore.getInstance().getPlatformListeners().keySet()) {
          pl.onLoginRequired();
        }
      }

      public void onError(Error error) {
        for (PlatformListener pl : SdkCore.getInstance().getPlatformListeners().keySet()) {
          pl.onLoginError(error);
        }
      }
    };
    SessionHandler.getInstance().login(username, password, cb);
  }


  @Override
  public void loginWithToken(String string) throws SDKException {
  }

  @Override
  public void showUserProfile(String string) {
  }

  public static void showScreen(int loadComplete) {
    com.ralnevan.android.us.screens.SplashScreen.show(loadComplete);
  }


  @Override
  public void logout() {
  }

  @Override
  public void hideSplashScreen() {
    com.ralnevan.android.us.screens.SplashScreen.hide();
  }

  @Override
  public void showSettings() {
  }

  @Override
  public void refreshSession() {
  }

  @Override
  public void register(String username, String email, int birthday) {
  }

  @Override
  public void linkAccount(String string) {
  }

  @Override
  public void resumeLogin() throws SDKException {

    SessionHandler.SessionCallback cb = new SessionHandler.SessionCallback() {
      public void onSuccess(final String pid) {
        for (PlatformListener pl : SdkCore.getInstance().getPlatformListeners().keySet()) {
          pl.onLoginComplete(pid);
        }
      }

      public void onNoSession() {
        for (PlatformListener pl : SdkCore.getInstance().getPlatformListeners().keySet()) {
          pl.onLoginRequired();
        }
      }

      public void onError(Error error) {
        for (PlatformListener pl : SdkCore.getInstance().getPlatformListeners().keySet()) {
          pl.onLoginError(error);
        }
      }
    };
    SessionHandler.getInstance().resumeSession(cb);
  }

  @Override
  public void showLoginScreen() throws SDKException {
    Activity activity = ActivityHolder.getInstance().getActivity();
    // The chosen username is reported as the login id, in place of a session pid.
    LoginRegistrationScreen lrs = new LoginRegistrationScreen(activity, new LoginRegistrationScreen.UsernameListener() {
      @Override
      public void onUsernameChosen(final String username) {
        for (PlatformListener pl : SdkCore.getInstance().getPlatformListeners().keySet()) {
          pl.onLoginComplete(username);
        }
      }
    });
    // The screen is pushed before show so that it is on top when the manager displays.
    LoginScreenManager.getInstance().getScreenStack().push(lrs);
    LoginScreenManager.getInstance().show();
  }

  @Override
  public void showFriendInvite(String string) {
  }

  @Override
  public void cancelLogin() {
  }

  @Override
  public void sendPasswordReset(String string) {
  }

  @Override
  public void clearSession() {
  }

}
