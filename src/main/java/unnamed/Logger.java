/*
 * The flag is fixed at construction, so one Logger logs either every line or none.
 */
package unnamed;

import android.util.Log;

/**
 * Log of the payment page: lines go to logcat only when the logger was made enabled.
 */
public class Logger {
  private final boolean enabled;

  public Logger(boolean enabled) {
    this.enabled = enabled;
  }

  public void log(String msg) {
    if (this.enabled) {
      Log.i("PaymentView", msg);
    }
  }
}
