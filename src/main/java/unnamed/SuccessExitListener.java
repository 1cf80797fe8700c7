/*
 * Listener for the success dialog's button: it returns result 10 with the launching intent as
 * data, then finishes the activity.
 */
package unnamed;

import android.content.DialogInterface;

import com.chinapnr.payment2.Payment;

class SuccessExitListener implements DialogInterface.OnClickListener {

  public void onClick(DialogInterface paramDialogInterface, int paramInt) {
    Payment.getActivity().setResult(
    		10, PaymentView.resultIntent);
    Payment.getActivity().finish();
  }
}
