/*
 * Negative-button listener of the exit dialog; dismissing is its only effect, so the payment page
 * stays open.
 */
package unnamed;

import android.content.DialogInterface;

class CancelExitListener implements DialogInterface.OnClickListener {
  final PaymentToolbar toolbar;

  CancelExitListener(PaymentToolbar toolbar) {
    this.toolbar = toolbar;
  }

  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();
  }
}
