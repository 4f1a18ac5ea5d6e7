/*
 * Transaction callback that ignores both outcomes, used where the result of a cancel does not
 * matter.
 */
package com.ralnevan.android.usbilling;

import com.ralnevan.android.Error;
import com.ralnevan.android.bank.Debit;

final class EmptyTransactionCallback implements Debit.OnProcessTransactionComplete {
  @Override
  public void onSuccess(Debit.Transaction transaction) { 
  }

  @Override
  public void onError(Error e) {
  }
}
