package com.ralnevan.android.social.common;

import android.widget.Toast;

import com.ralnevan.android.CurrentActivityHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Access to the application data entries (T.B.D.)
 */
public final class Appdata {

    /**
     * Callback for getEntries. onSuccess maps each requested key to its stored value.
     */
    public interface OnGetEntriesComplete {
        /**
         * Called when request succeeds with the result of the request. Result is a map of keys and values.
         * 
         * @param response
         *            the result.
         */
        void onSuccess(HashMap<String, String> response);

        /**
         * Called when the parameters passed in are not valid, or when a transport error occurs.
         * 
         */
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Not supported yet: only shows a toast instead of getting the entries for the given keys.
     * 
     * @param ids
     *            the list of keys to get the entries from the store of.
     * @param listener
     *            the listener to handle the cases of success and the case of error.
     */
    public static void getEntries(ArrayList<String> ids, final OnGetEntriesComplete listener) {
        // Needs a current activity in CurrentActivityHolder and a thread with a Looper, as
        // Toast.makeText does, so call it from the UI thread.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported for now",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Callback for updateEntries. onSuccess receives the keys that were written.
     */
    public interface OnUpdateEntriesComplete {
        /**
         * Called when request succeeds with the result of the request. Result is a list of keys.
         * 
         * @param response
         *            the result.
         */
        void onSuccess(ArrayList<String> response);

        /**
         * Called when the parameters passed in are not valid, or when a transport error occurs.
         * 
         */
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Not supported yet: only shows a toast instead of updating the entries.
     * 
     * @param data
     *            the list of keys and values.
     * @param listener
     *            the listener to handle the cases of success and the case of error.
     */
    public static void updateEntries(HashMap<String, String> data, final OnUpdateEntriesComplete listener) {
        // Shows the toast on the current activity, so it must run on the UI thread while an
        // activity is held.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported for now",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Callback for deleteEntries. onSuccess receives the keys that were removed.
     */
    public interface OnDeleteEntriesComplete {
        /**
         * Called when request succeeds with the result of the request. Result is a list of keys.
         * 
         * @param response
         *            the result.
         */
        void onSuccess(ArrayList<String> response);

        /**
         * Called when the parameters passed in are not valid, or when a transport error occurs.
         * 
         */
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Not supported yet: only shows a toast instead of deleting the entries for the given keys.
     * 
     * @param ids
     *            the list of keys to delete the entries from the store of.
     * @param listener
     *            the listener to handle the cases of success and the case of error.
     */
    public static void deleteEntries(ArrayList<String> ids, final OnDeleteEntriesComplete listener) {
        // Shows the toast on the current activity, so it must run on the UI thread while an
        // activity is held.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported for now",
                Toast.LENGTH_SHORT).show();
    }
}
