/*
 * Dialog button listener that opens the bank UI so the user can get MobaCoin; closing that UI
 * triggers nothing further.
 */
package com.ralnevan.android.usbilling;

import android.content.DialogInterface;

import com.ralnevan.android.social.common.Service;

final class GetCoinsClickListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface dialog, int which) {
    Service.showBankUi(new Service.OnDialogComplete() {
      @Override
      public void onDismiss() {
      }
    });
  }
}
