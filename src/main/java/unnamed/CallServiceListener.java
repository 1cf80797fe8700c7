/*
 * Positive-button listener of the call dialog: it starts a CALL intent for
 * PaymentToolbar.serviceTel from the activity that Payment.getActivity returns.
 */
package unnamed;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.chinapnr.payment2.Payment;

class CallServiceListener implements DialogInterface.OnClickListener {
  final PaymentToolbar toolbar;

  CallServiceListener(PaymentToolbar toolbar) {
    this.toolbar = toolbar;
  }
  
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
  
    Intent localIntent = new Intent("android.intent.action.CALL", Uri.parse("tel://" + PaymentToolbar.serviceTel));
    Payment.getActivity().startActivity(localIntent);
  }
}
