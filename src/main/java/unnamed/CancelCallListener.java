/*
 * Negative-button listener of the call dialog; it only dismisses the dialog and leaves the toolbar
 * untouched.
 */
package unnamed;

import android.content.DialogInterface;

class CancelCallListener implements DialogInterface.OnClickListener {
  final PaymentToolbar toolbar;

  CancelCallListener(PaymentToolbar toolbar) {
    this.toolbar = toolbar;
  }

  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    paramDialogInterface.dismiss();
  }
}
