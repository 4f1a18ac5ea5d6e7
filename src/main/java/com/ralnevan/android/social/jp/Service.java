package com.ralnevan.android.social.jp;

import android.widget.Toast;

import com.ralnevan.android.CurrentActivityHolder;

/**
 * Social service documents
 *
 */
public final class Service {

    private static final Object TAG = "Social.JP.Service";

    /**
     * Types of documents available to be opened
     */
    public enum DocumentType {
        /**
         * Legal matters document.
         */
        LEGAL,
        /**
         * Terms of user agreement document.
         */
        AGREEMENT,
        /**
         * Contact page document.
         */
        CONTACT }

    /**
     * Callback interface for openDocument
     */
    public interface OnDialogComplete {
        /**
         * Called when the notification or notice is dismissed.
         */
        void onDismiss();
    }

    /**
     * Opens a Service Document. Not supported on this version; only shows a toast.
     *
     * @param documentType Which type of document to open
     * @param complete The callback once the user dismisses the dialog view.
     */
    public static void openDocument(final DocumentType documentType, final OnDialogComplete complete) {
        // The arguments are ignored, and complete.onDismiss() is never called. A caller that waits
        // for the dismiss callback before continuing will not be resumed. Only a short toast is
        // shown on the current activity.
        Toast.makeText(CurrentActivityHolder.getInstance().getActivity(), "Not supported on this version", Toast.LENGTH_SHORT).show();

    }

}
