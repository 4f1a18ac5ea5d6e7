package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * The LoginController class is an interface contract for handling user's login.
 */
public abstract class LoginController {
    
    private static LoginController instance = null;

    /**
     * Throws until setInstance has supplied a controller. Passing null to setInstance returns it
     * to that state.
     */
    public static LoginController getInstance() throws SDKException {
        if (instance == null) {
            throw new SDKException("LoginController is not initialized yet.");
        }
        
        return instance;
    }
    
    /**
     * Replaces any earlier controller. getInstance hands out whichever was set last.
     */
    public static void setInstance(LoginController controller) {
        LoginController.instance = controller;
    }
    
    public abstract void onLoginStart(String token) throws SDKException;
    public abstract void onLoginResult(String credential, String nickname, int loginResult);
    public abstract void onLoginError(String errorRef, String errorDesc);
    public abstract void onLogout() throws SDKException;
    public abstract void onRefresh() throws SDKException;
    public abstract void onTokenUpdate(String token) throws SDKException;
    public abstract void onUserChanged(String nickname);
    public abstract void onStart();
    public abstract void onMessage(String result);
    public abstract void onError(String errorRef);
    public abstract void onResume();
    public abstract void onClose();
    public abstract void onStop();
    public abstract void onPause() throws SDKException;
    public abstract void onDestroy();
}
