package com.ralnevan.android.social.common;

import android.widget.Toast;

import com.ralnevan.android.CurrentActivityHolder;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;

import java.util.ArrayList;

/**
 * Entry point for blacklist matching against a group, with paged results.
 */
public final class Blacklist {
    
    /**
     * Callback for checkBlacklist. onSuccess gets one result per match and the paging for that
     * page.
     */
    public interface OnCheckBlacklistComplete {
        /**
         * Called when request succeeds with the result of the request. Result is a list of results of the blacklist
         * match operations, and a pagingResult.
         * 
         * @param blacklistResults
         *            the result.
         *            
         * @param pagingResult
         *            the pagingResult. 
         */
        void onSuccess(ArrayList<String> blacklistResults, PagingResult pagingResult);

        /**
         * Called when the parameters passed in are not valid, or when a transport error occurs.
         * 
         */
        void onError(com.ralnevan.android.Error error);
    }
    
    /**
     * Not supported yet: only shows a toast instead of matching the input strings to the blacklist.
     * 
     * @param groupId
     *            the group ID to filter the elements against.
     *            
     * @param terms
     *            the input strings to check against the blacklist.
     *            
     * @param pagingOption
     *            the paging option that allows itemization.
     * @param listener
     *            the listener to handle the cases of success and the case of error.
     */
    public static void checkBlacklist(String groupId, String terms, PagingOption pagingOption, final OnCheckBlacklistComplete listener) {
        // The toast needs the current activity from CurrentActivityHolder and a thread with a
        // Looper, so call this from the UI thread.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported for now",
                Toast.LENGTH_SHORT).show();
    }
    
}
