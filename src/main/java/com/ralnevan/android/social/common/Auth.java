package com.ralnevan.android.social.common;

import com.ralnevan.android.usbilling.AuthApi;

/**
 * Entry point for token requests. The work is done in AuthApi.
 */
public final class Auth {
    
    /**
     * Listener for authorizeToken. onSuccess carries the token string, and onError carries the
     * failure.
     */
    public interface OnAuthorizeTokenComplete {
        /**
         * Called when request succeeds with the result of the request. Result is a token for authorization.
         * 
         * @param response
         *            the result.
         */
        void onSuccess(String response);

        /**
         * Called when the parameters passed in are not valid, or when a transport error occurs.
         * 
         */
        void onError(com.ralnevan.android.Error error);
    }
    
    /**
     * Gets a token for authorization.
     * 
     * @param tokenType
     *            the type of token.
     * @param listener
     *            the listener to handle the cases of success and the case of error.
     */
    public static void authorizeToken(String tokenType, final OnAuthorizeTokenComplete listener) {
        // The listener is passed to AuthApi unchanged, so whatever AuthApi calls on it reaches the
        // caller directly.
        AuthApi.authorizeToken(tokenType, listener);
    }
    
}
