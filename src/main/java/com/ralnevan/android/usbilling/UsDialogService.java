/*
 * Implements the confirm and yes/no dialogs of ConfirmDialogController as KeyDismissAlertDialog
 * instances shown immediately. The confirm dialog has a single positive button that calls
 * onClickOk. The yes/no dialog maps its positive button to onClickYes, and its negative button,
 * cancellation and the search key to onClickNo.
 */
package com.ralnevan.android.usbilling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.android.CurrentActivityHolder;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.util.Logger;

/**
 * Dialogs built on the current activity, with key events first offered to RalnevanPlatform.
 */
public final class UsDialogService extends ConfirmDialogController {
  
  /**
   * Inner, non-static class, so each instance needs an enclosing UsDialogService; the show methods
   * of this class supply it.
   */
  public final class KeyDismissAlertDialog extends AlertDialog
  {
    public KeyDismissAlertDialog(Context context) 
    {
      super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
      // Keys consumed by RalnevanPlatform never reach the dialog.
      if(RalnevanPlatform.isLongPressMenuSuppressed(event))
      {
        // Returning true marks the event as handled, so the dialog's own key handling and its
        // OnKeyListener are skipped.
        return true;
      } else {
        return super.dispatchKeyEvent(event);
      }
    }
  }

  @Override
  public void showConfirmDialog(String title, String message, String label, final ConfirmDialogController.OkClickListener callback) {
    Context context = CurrentActivityHolder.getInstance().getActivity();
    // The confirm dialog sets no cancel listener, so closing it with back calls nothing on
    // callback.
    AlertDialog alert = new KeyDismissAlertDialog(context);
    alert.setTitle(title);
    alert.setMessage(message);
    alert.setButton(AlertDialog.BUTTON_POSITIVE, label, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        callback.onClickOk();
      }
    });
    alert.show();
  }

  @Override
  public void showYesNoDialog(String title, String message, String positiveLabel, String negativeLabel, final ConfirmDialogController.YesNoClickListener callback) {
    Context context = CurrentActivityHolder.getInstance().getActivity();
    AlertDialog alert = new KeyDismissAlertDialog(context);
    alert.setTitle(title);
    alert.setMessage(message);
    alert.setButton(AlertDialog.BUTTON_POSITIVE, positiveLabel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Logger.info("OnClickListener", "positive");
        callback.onClickYes();
      }
    });

    alert.setButton(AlertDialog.BUTTON_NEGATIVE, negativeLabel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          Logger.info("OnClickListener", "negative");
          callback.onClickNo();
        }
      });

    // Back-button cancel is treated as "No", so every dismissal path ends in onClickNo.
    alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
      @Override
      public void onCancel(DialogInterface dialog){
        Logger.info("OnCancelListener", "onCancel");
        callback.onClickNo();
      }
    });

    // Only ACTION_UP of the search key counts, so one press calls onClickNo once rather than on
    // both down and up. dismiss does not fire the cancel listener, so onClickNo is not called a
    // second time.
    alert.setOnKeyListener(new DialogInterface.OnKeyListener(){
      @Override
      public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
      	boolean status=false;
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP) {
          callback.onClickNo();
          dialog.dismiss();
          status=true;
        }
        return status;
      }
    });    

    alert.show();
  }

}
