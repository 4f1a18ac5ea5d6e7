package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

/**
 * Abstract Controller for the Confirm Dialog
 */
public abstract class ConfirmDialogController {
    // singleton
    private static ConfirmDialogController instance = null;

    /**
     * Gets the singleton instance
     * @throws SDKException
     * @return The singleton instance
     */
    public static ConfirmDialogController getInstance() throws SDKException{
        // Throws until setInstance has been called. JNIProxy.initialize does that only for the JP
        // region.
        if(instance == null){
            throw new SDKException("ConfirmDialogController is not initialized yet.");
        }
        return instance;
    }

    /**
     * Sets the singleton instance
     * @param dialogController the ConfirmDialogController to use.
     */
    public static void setInstance(ConfirmDialogController dialogController){
        // Replaces any earlier controller. Passing null makes getInstance throw again.
        instance = dialogController;
    }

    /**
     * OK button click delegate
     */
    public interface OkClickListener{
    	
        /**
         * The delegate for clicking "OK"
         */
        public void onClickOk();
    }

    /**
     * YES/NO button click delegate
     */
    public interface YesNoClickListener{
    	
        /**
         * The delegate for clicking "YES"
         */
        void onClickYes();
        
        /**
         * The delegate for clicking "NO"
         */
        void onClickNo();
    }

    /**
     * Show Confirm Dialog
     * @param title the Title
     * @param message the Message
     * @param okText the text of the "OK" button
     * @param onClickedListener The Ok Button ClickListener. {@link ConfirmDialogController.OkClickListener}
     */
    public abstract void showConfirmDialog(String title, String message, String okText,final OkClickListener onClickedListener);
    
    /**
     * Show a YES/NO dialog
     * @param title The title
     * @param message The message
     * @param yesText The text of the "YES" button
     * @param noText The text of the "NO" button
     * @param onClickListener The ClickListener for YES or NO. {@link ConfirmDialogController.YesNoClickListener}
     */
    public abstract void showYesNoDialog(String title, String message, String yesText,String noText,final YesNoClickListener onClickListener);
}
