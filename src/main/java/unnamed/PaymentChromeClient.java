/*
 * A WebChromeClient bound to a PaymentView that overrides none of the base callbacks.
 */
package unnamed;

import android.webkit.WebChromeClient;

class PaymentChromeClient extends WebChromeClient {
  final PaymentView paymentView;

  PaymentChromeClient(PaymentView paymentView) {
    this.paymentView = paymentView;
  }
}
