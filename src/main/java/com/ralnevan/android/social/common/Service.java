package com.ralnevan.android.social.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.Toast;

import com.ralnevan.android.CurrentActivityHolder;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.ServerConfig;
import com.ralnevan.android.jp.widget.JPBalanceButton;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.usbilling.ServiceHostActivity;
import com.ralnevan.android.us.widgets.USBalanceButton;
import com.ralnevan.android.util.Logger;
import com.ralnevan.android.util.ObjectRegistry;

import java.util.ArrayList;

/**
 * A class that can be used to perform particular service actions from the dashboard.
 */
public final class Service {

    /**
     * Shared dismissal callback for the dialogs opened by this class.
     */
    public interface OnDialogComplete {
        /**
         * Called when the dialog is dismissed.
         */
        void onDismiss();
    }

    /**
     * Not supported yet: only shows a toast instead of opening the user profile.
     * 
     * @param userId
     *            the user ID to use in the query.
     * @param listener
     *            the listener to handle the cases of success and the case of error.
     */
    public static void openUserProfile(String userId, final OnDialogComplete listener) {
        // The toast needs the current activity from CurrentActivityHolder and must be shown from
        // the UI thread.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported for now",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Callback for the friend picker. It reports picked IDs and invited IDs separately, then the
     * dismissal.
     */
    public interface OnFriendPickerComplete {
        /**
         * Called when a friend is picked. Returns a list of the IDs of the friends picked.
         * 
         * @param response
         *            the result.
         */
        void onPicked(ArrayList<String> response);

        /**
         * Called when an intvite is sent. Returns a list of the IDs of the friends invited.
         * 
         * @param response
         *            the result.
         */
        void onInviteSent(ArrayList<String> response);

        /**
         * Called when dialog dismisses.
         */
        void onDismiss();
    }

    /**
     * Not available yet: only shows a toast instead of opening a friend picker.
     * 
     * @param minFriends
     *            the minimum number of friends to choose.
     * @param listener
     *            the listener to handle the cases of success and the case of error.
     */
    public static void openFriendPicker(int minFriends, final OnFriendPickerComplete listener) {
        // Shows the toast on the current activity from the UI thread.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Comming soon!",
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the bank (US region only).
     * 
     * @param listener
     *            the listener to handle the cases of success and the case of error.
     */
    public static void showBankUi(OnDialogComplete listener) {
        // Only the US region opens the bank; in any other region this does nothing.
        if (RalnevanPlatform.getInstance().isRegionUS()) {
            // the listener is registered so the host activity can find it again by index
            int callbackIndex = ObjectRegistry.getInstance().add(listener);
            // The platform is marked pending before the host activity is started.
            RalnevanPlatform.getInstance().markPending();
            Activity activity = CurrentActivityHolder.getInstance().getActivity();
            Intent intent = new Intent();
            intent.setClass(activity, ServiceHostActivity.class);
            // The host activity receives the action name and the registry index of the listener.
            // Request code 11000 marks this launch in the calling activity's onActivityResult.
            intent.putExtra("action", ServiceHostActivity.bankUiAction);
            intent.putExtra("callbackIndex", callbackIndex);
            activity.startActivityForResult(intent, 11000);
        }
    }

    /**
     * Gets a balance button.
     * 
     * @param width
     *            the width of the balance button requested.
     * @param height
     *            the height of the balance button requested.
     */
    public static BalanceButton getBalanceButton(int width, int height) {

        // The region decides which BalanceButton subclass is built.
        Ralnevan.Region regionCode;
        try {
            regionCode = ServerConfig.getInstance().getRegion();
        } catch (SDKException e) {
            Logger.error("Service", "getBalanceButton error:", e);
            return null;
        }
        Logger.debug("Service", "region code : " + regionCode);
        Activity activity = CurrentActivityHolder.getInstance().getActivity();
        BalanceButton button = null;
        // JP and US each map to their own widget, built on the current activity.
        switch (regionCode) {
        case JP:
            Logger.debug("Service", "JP balance button");
            button = new JPBalanceButton(activity);
            break;
        case US:
            Logger.debug("Service", "US balance button");
            button = new USBalanceButton(activity);
            break;
        }

        // The size is applied before the button is returned, so callers get a button ready to add
        // to a layout.
        button.initialize(width, height);
        return button;
    }

    /**
     * Not supported yet: only shows a toast and returns null.
     * 
     * @param req
     *            the rectangle of the balance image requested.
     */
    public static Bitmap getBalanceImage(Rect req) {
        // Shows the toast on the current activity from the UI thread.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported for now",
                Toast.LENGTH_SHORT).show();
        // Always null here, so callers must handle a missing image.
        return null;
    }

    /**
     * Not supported yet: only shows a toast instead of launching the portal app.
     * 
     * @param listener
     *            the listener to handle the cases of success and the case of error.
     */
    public static void launchPortalApp(OnDialogComplete listener) {
        // Shows the toast on the current activity from the UI thread.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported for now",
                Toast.LENGTH_SHORT).show();
    }

}
