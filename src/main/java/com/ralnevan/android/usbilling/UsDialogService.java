package com.ralnevan.android.usbilling;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.android.ActivityHolder;
import com.ralnevan.android.DialogService;
import com.ralnevan.android.SdkCore;
import com.ralnevan.android.util.SdkLog;

/**
 * Dialogs built on the current activity, with key events first offered to SdkCore.
 */
public final class UsDialogService extends DialogService {
  
  public final class KeyDismissAlertDialog extends AlertDialog
  {
    public KeyDismissAlertDialog(Context context) 
    {
      super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
      // Keys consumed by SdkCore never reach the dialog.
      if(SdkCore.consumeKeyEvent(event))
      {
        return true;
      } else {
        return super.dispatchKeyEvent(event);
      }
    }
  }

  @Override
  public void showAlert(String title, String message, String label, final DialogService.AlertCallback callback) {
    Context context = ActivityHolder.getInstance().getActivity();
    AlertDialog alert = new KeyDismissAlertDialog(context);
    alert.setTitle(title);
    alert.setMessage(message);
    alert.setButton(AlertDialog.BUTTON_POSITIVE, label, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        callback.onOk();
      }
    });
    alert.show();
  }

  @Override
  public void showConfirm(String title, String message, String positiveLabel, String negativeLabel, final DialogService.ConfirmCallback callback) {
    Context context = ActivityHolder.getInstance().getActivity();
    AlertDialog alert = new KeyDismissAlertDialog(context);
    alert.setTitle(title);
    alert.setMessage(message);
    alert.setButton(AlertDialog.BUTTON_POSITIVE, positiveLabel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        SdkLog.info("OnClickListener", "positive");
        callback.onPositive();
      }
    });

    alert.setButton(AlertDialog.BUTTON_NEGATIVE, negativeLabel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          SdkLog.info("OnClickListener", "negative");
          callback.onNegative();
        }
      });

    // Back-button cancel is treated as "No", so every dismissal path ends in onNegative.
    alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
      @Override
      public void onCancel(DialogInterface dialog){
        SdkLog.info("OnCancelListener", "onCancel");
        callback.onNegative();
      }
    });

    alert.setOnKeyListener(new DialogInterface.OnKeyListener(){
      @Override
      public boolean onKey (DialogInterface dialog, int keyCode, KeyEvent event) {
      	boolean status=false;
        // Search key release also counts as "No" and closes the dialog. Returning true stops the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP) {
          callback.onNegative();
          dialog.dismiss();
          status=true;
        }
        return status;
      }
    });    

    alert.show();
  }

}
