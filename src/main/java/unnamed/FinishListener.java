/*
 * Dialog click listener that finishes the given Payment instance, whichever button it is attached
 * to, and ignores the button index.
 */
package unnamed;

import android.content.DialogInterface;

import com.chinapnr.payment2.Payment;

public class FinishListener implements DialogInterface.OnClickListener
{
  final Payment payment;

  public FinishListener(Payment paramPayment)
  {
    this.payment = paramPayment;
  }
  public void onClick(DialogInterface paramDialogInterface, int paramInt) {
    this.payment.finish();
  }
}
