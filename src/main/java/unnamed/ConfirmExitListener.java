/*
 * Positive-button listener of the exit dialog: it reports result code 11 with an empty intent,
 * then finishes the activity from Payment.getActivity.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.chinapnr.payment2.Payment;

class ConfirmExitListener implements DialogInterface.OnClickListener {
  final PaymentToolbar toolbar;

  ConfirmExitListener(PaymentToolbar toolbar) {
    this.toolbar = toolbar;
  }

  public void onClick(DialogInterface paramDialogInterface, int paramInt) {
    // The result is set before finish so that it is delivered with the closing activity.
    Payment.getActivity().setResult(11, new Intent());
    Payment.getActivity().finish();
  }
}
