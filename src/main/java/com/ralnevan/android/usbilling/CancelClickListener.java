/*
 * No-op button listener; an AlertDialog button still dismisses the dialog after calling it.
 */
package com.ralnevan.android.usbilling;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
  @Override
  public void onClick(DialogInterface dialog, int which) {
    // do nothing
  }
}
