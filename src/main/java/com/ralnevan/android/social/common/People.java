package com.ralnevan.android.social.common;

import android.widget.Toast;

import com.ralnevan.android.CurrentActivityHolder;
import com.ralnevan.android.social.PagingOption;
import com.ralnevan.android.social.PagingResult;
import com.ralnevan.android.social.User;

import java.util.ArrayList;

/**
 * A class for access to the user profiles and lists; not supported yet.
 */
public class People {

    /**
     * Callback for single-user lookups, used by both getUser and getCurrentUser.
     */
    public interface OnGetUserComplete {
        /**
         * Called when request succeeds with the result of the request. Result is a user.
         * 
         * @param result
         *            the result.
         */
        void onSuccess(User result);

        /**
         * Called when the parameters passed in are not valid, or when a transport error occurs.
         * 
         */
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Not supported yet: only shows a toast instead of getting the user specified by ID.
     * 
     * @param userId
     *            the user ID to use in the query.
     * @param fields
     *            the fields of the user we want to get.
     * @param listener
     *            the listener to handle the cases of success and the case of error.
     */

    public static void getUser(String userId, User.Field[] fields, final OnGetUserComplete listener) {
        // The toast is shown on the activity held by CurrentActivityHolder, so call this on the UI
        // thread while an activity is current.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported for now",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Not supported yet: only shows a toast instead of getting the current user.
     * 
     * @param fields
     *            the fields of the user we want to get.
     * @param listener
     *            the listener to handle the cases of success and the case of error.
     */

    public static void getCurrentUser(User.Field[] fields, final OnGetUserComplete listener) {
        // Same as getUser but for the current user, and it has the same UI-thread requirement.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported for now",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Callback for lookups that return many users. paging describes which slice of the full list
     * the result holds.
     */
    public interface OnGetUsersComplete {
        /**
         * Called when request succeeds with the result of the request. Result is an array of user objects and a
         * PagingResult.
         * 
         * @param result
         *            the result.
         *            
         * @param paging
         *            pagingResult.
         */
        void onSuccess(ArrayList<User> result, PagingResult paging);

        /**
         * Called when the parameters passed in are not valid, or when a transport error occurs.
         * 
         */
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Not supported yet: only shows a toast instead of getting the users specified by the list of IDs.
     * 
     * @param userIds
     *            the list of IDs to get the users for.
     * @param fields
     *            the fields of the users we want to get.
     * @param listener
     *            the listener to handle the cases of success and the case of error.
     */

    public static void getUsers(ArrayList<String> userIds, User.Field[] fields,
            final OnGetUsersComplete listener) {
        // Shows the toast on the current activity from the UI thread.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported for now",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Not supported yet: only shows a toast instead of getting the friends list of the user specified by userId.
     * 
     * @param userId
     *            the user ID to get the friends list for.
     * @param fields
     *            the fields of the user we want to get.
     * @param pagingOption
     *            options.
     * @param listener
     *            the listener to handle the cases of success and the case of error.
     */
    public static void getFriends(String userId, User.Field[] fields, PagingOption pagingOption,
            final OnGetUsersComplete listener) {
        // Shows the toast on the current activity from the UI thread.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported for now",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Not supported yet: only shows a toast instead of getting the friends, who have the game, of the user
     * specified by userId.
     * 
     * @param userId
     *            the user ID to use in the query.
     * @param fields
     *            the fields of the user we want to get.
     * @param pagingOption
     *            options.
     * @param listener
     *            the listener to handle the cases of success and the case of error.
     */
    public static void getFriendsWithGame(String userId, User.Field[] fields, PagingOption pagingOption,
            final OnGetUsersComplete listener) {
        // Shows the toast on the current activity from the UI thread.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported for now",
                Toast.LENGTH_SHORT).show();
    }

}
