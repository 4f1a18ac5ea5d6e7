/*
 * Shows confirmation and yes/no alert dialogs over the current activity and routes each button
 * press, cancel or released search key to the caller's listener. Both dialogs are built as
 * KeyDispatchAlertDialog, so every key event first passes the platform's long-press-menu check
 * before normal dialog handling.
 */
package com.ralnevan.android.jp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.android.CurrentActivityHolder;
import com.ralnevan.android.RalnevanPlatform;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.util.Logger;

/**
 * Each call builds a fresh dialog and keeps no reference to it, so callers cannot dismiss a shown
 * dialog through this class.
 */
public final class AlertDialogProvider extends ConfirmDialogController {
	@Override
	public final void showConfirmDialog(final String title, final String message, final String label,
			final ConfirmDialogController.OkClickListener action) {
		// The dialog is bound to whichever activity the holder reports at call time, so it appears
		// over that activity.
		AlertDialog alert = new KeyDispatchAlertDialog(CurrentActivityHolder.getInstance().getActivity());
		alert.setTitle(title);
		alert.setMessage(message);
		// Only a positive button is set; closing the dialog with back reaches no listener, because
		// no cancel listener is set here.
		alert.setButton(DialogInterface.BUTTON_POSITIVE, label, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				action.onClickOk();
			}
		});
		alert.show();
	}
	
	@Override
	public final void showYesNoDialog(final String title, final String message, final String okLabel,
			final String cancelLabel, final ConfirmDialogController.YesNoClickListener action) {
		AlertDialog alert = new KeyDispatchAlertDialog(CurrentActivityHolder.getInstance().getActivity());
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setButton(DialogInterface.BUTTON_POSITIVE, okLabel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				Logger.info("OnClickListener", "positive");
				action.onClickYes();
			}
		});
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int whichButton) {
						Logger.info("OnClickListener", "negative");
						action.onClickNo();
					}
				});
		// Cancelling, for example with the back key, is reported as a "no", so the listener gets
		// an answer however the dialog closes.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface arg0) {
				Logger.info("OnCancelListener", "onCancel");
				action.onClickNo();
			}
		});
		// a released search key cancels the popup and dismisses the dialog directly
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(final DialogInterface dialog, final int keyCode, KeyEvent event) {
				boolean result = false;
				// Only ACTION_UP is handled, so the key-down passes on untouched; returning true
				// on release stops the dialog from processing the key further.
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) && event.getAction() == KeyEvent.ACTION_UP) {
					action.onClickNo();
					// dismiss() rather than cancel() is used, so the cancel listener above does
					// not report a second "no".
					dialog.dismiss();
					result = true;
				}
				return result;
			}
		});
		alert.show();
	}
	
	/**
	 * Alert dialog that lets the SDK intercept key events first.
	 */
	public final class KeyDispatchAlertDialog extends AlertDialog {
		public KeyDispatchAlertDialog(Context context) {
			super(context);
		}
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			boolean result = true;
			// An event the platform marks as a suppressed long menu press is reported as handled
			// and never reaches the dialog; any other event gets the normal dialog dispatch.
			if (RalnevanPlatform.isLongPressMenuSuppressed(event)) {
				result = true;
			} else {
				result = super.dispatchKeyEvent(event);
			}
			return result;
		}
	}
}
