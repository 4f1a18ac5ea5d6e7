package com.ralnevan.android.social.common;

import android.widget.Toast;

import com.ralnevan.android.CurrentActivityHolder;

/**
 * Entry point for checking text for profanity.
 */
public final class Profanity {

    /**
     * Callback for checkProfanity. onSuccess carries a single boolean verdict for the whole text.
     */
    public interface OnCheckProfanityComplete {
        /**
         * Called when request succeeds with the result of the request. Result is a boolean.
         * 
         * @param response
         *            the result.
         */
        void onSuccess(boolean response);

        /**
         * Called when the parameters passed in are not valid, or when a transport error occurs.
         * 
         */
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Not supported yet: only shows a toast instead of checking for profanity.
     * 
     * @param text
     *            the text in String to check for profanity.
     * @param listener
     *            the listener to handle the cases of success and the case of error.
     */
    public static void checkProfanity(String text, final OnCheckProfanityComplete listener) {
        // The toast needs the current activity and a Looper thread, so call this from the UI
        // thread.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported for now",
                Toast.LENGTH_SHORT).show();
    }

}
