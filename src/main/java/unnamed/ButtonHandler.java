/*
 * Handler that swaps the toolbar's back or forward button image by message code and then requests
 * a redraw. Codes 1 and 2 set the back button to Payment.bitmaplist entries 1 and 2, and codes 3
 * and 4 set the forward button to entries 3 and 4. Any other code does nothing.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.chinapnr.payment2.Payment;

class ButtonHandler extends Handler {
  final PaymentToolbar toolbar;

  ButtonHandler(PaymentToolbar toolbar)
  {
    this.toolbar = toolbar;
  }

  public void handleMessage(Message paramMessage)
  {
    super.handleMessage(paramMessage);
    // Logs the name of the thread this runs on, which is the thread whose Looper the handler was
    // bound to when it was created.
    this.toolbar.log(Thread.currentThread().getName());
    switch (paramMessage.what) {
    default:
      return;
    case 1:
      this.toolbar.backButton.setBackgroundDrawable((Drawable)Payment.bitmaplist.get(1));
      this.toolbar.postInvalidate();
      return;
    case 2:
    	this.toolbar.backButton.setBackgroundDrawable((Drawable)Payment.bitmaplist.get(2));
    	this.toolbar.postInvalidate();
      return;
    case 3:
    	this.toolbar.forwardButton.setBackgroundDrawable((Drawable)Payment.bitmaplist.get(3));
    	this.toolbar.postInvalidate();
      return;
    case 4:
    	this.toolbar.forwardButton.setBackgroundDrawable((Drawable)Payment.bitmaplist.get(4));
    	this.toolbar.postInvalidate();
    }
  }
}
