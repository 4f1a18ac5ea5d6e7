package com.ralnevan.android.jp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.android.ActivityProvider;
import com.ralnevan.android.RalnevanContext;
import com.ralnevan.android.PopupProvider;
import com.ralnevan.android.util.Logger;

public final class AlertDialogProvider extends PopupProvider {
	@Override
	public final void showOkPopup(final String title, final String message, final String label,
			final PopupProvider.OkAction action) {
		AlertDialog alert = new KeyDispatchAlertDialog(ActivityProvider.getInstance().getActivity());
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setButton(DialogInterface.BUTTON_POSITIVE, label, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				action.onOk();
			}
		});
		alert.show();
	}
	
	@Override
	public final void showOkCancelPopup(final String title, final String message, final String okLabel,
			final String cancelLabel, final PopupProvider.OkCancelAction action) {
		AlertDialog alert = new KeyDispatchAlertDialog(ActivityProvider.getInstance().getActivity());
		alert.setTitle(title);
		alert.setMessage(message);
		alert.setButton(DialogInterface.BUTTON_POSITIVE, okLabel, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				Logger.i("OnClickListener", "positive");
				action.onOk();
			}
		});
		alert.setButton(DialogInterface.BUTTON_NEGATIVE, cancelLabel,
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int whichButton) {
						Logger.i("OnClickListener", "negative");
						action.onCancel();
					}
				});
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface arg0) {
				Logger.i("OnCancelListener", "onCancel");
				action.onCancel();
			}
		});
		// a released search key cancels the popup and dismisses the dialog directly
		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(final DialogInterface dialog, final int keyCode, KeyEvent event) {
				boolean result = false;
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) && event.getAction() == KeyEvent.ACTION_UP) {
					action.onCancel();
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
			if (RalnevanContext.interceptKeyEvent(event)) {
				result = true;
			} else {
				result = super.dispatchKeyEvent(event);
			}
			return result;
		}
	}
}
