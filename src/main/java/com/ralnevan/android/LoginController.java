/*
 * Keeps one process-wide login implementation in a static slot: setInstance stores it, passing
 * null clears it, and getInstance throws SDKException until a non-null one is stored. The abstract
 * methods are the operations callers run on that stored instance, covering tokens, redirects,
 * dialogs, login status checks and logout.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * The LoginController class is an interface contract for handling user's login.
 */
public abstract class LoginController {
    
    private static LoginController instance = null;

    public static LoginController getInstance() throws SDKException {
        // Throwing here instead of returning null means any call made before setInstance stops
        // with an SDKException.
        if (instance == null) {
            throw new SDKException("LoginController is not initialized yet.");
        }
        
        return instance;
    }
    
    public static void setInstance(LoginController controller) {
        LoginController.instance = controller;
    }
    
    public abstract void handleLoginCallback(String url) throws SDKException;
    public abstract void setAuthToken(String token, String tokenSecret, int expiresIn);
    public abstract void loginWithUsernameAndPassword(String username, String password);
    public abstract void checkLoginStatus() throws SDKException;
    public abstract void showLoginDialog() throws SDKException;
    public abstract void handleLoginRedirect(String url) throws SDKException;
    public abstract void handleTokenUpdateResponse(String url);
    public abstract void resumeLogin();
    public abstract void handleCanLaunch(String url);
    public abstract void handleNgcoreCommand(String url);
    public abstract void setupSessionCookies();
    public abstract void onLoginComplete();
    public abstract void logout();
    public abstract void closeDialog() throws SDKException;
    public abstract void hideSplashScreen();
}
