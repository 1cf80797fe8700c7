/*
 * Stand-in for com.chinapnr.payment2.Payment, the payment Activity of the chinapnr billing SDK
 * (not rebuilt here). It hosts the project's PaymentView page (unnamed.PaymentView) and answers
 * UNPAID: however it is left on its own it ends with result 11. Only a test's own call to
 * showPaidForTest() can lead to the paid result 10.
 */
package com.chinapnr.payment2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import java.util.ArrayList;

import unnamed.PaymentView;

public class Payment extends Activity {
  /** 0 the title logo; toolbar: 1/2 back dim/normal, 3/4 forward, 5/6 service call, 7/8 exit. */
  public static ArrayList<Drawable> bitmaplist = new ArrayList<Drawable>();
  private static Payment activity;

  public static Activity getActivity() {
    return activity;
  }

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    activity = this;
    setResult(11, new Intent());
    bitmaplist.clear();
    bitmaplist.add(new Art(0xFFFFFFFF, 0xFF304584, "Payment"));
    String[] words = {"Back", "Forward", "Call", "Exit"};
    for (int i = 1; i <= 8; i++) {
      // odd: pressed or dim, even: normal
      bitmaplist.add(new Art(i % 2 == 1 ? 0xFF1F2F59 : 0xFF304584, 0xFFFFFFFF, words[(i - 1) / 2]));
    }
    setContentView(new PaymentView(this));
  }

  /**
   * Test only: stands for the SDK learning that the order was paid. Shows the page's success
   * dialog; its OK button ends the page with result 10 through SuccessExitListener.
   */
  public static void showPaidForTest() {
    PaymentView.showSuccessDialog();
  }

  /** Placeholder art of the SDK's images: a solid colour 48 px high with its word in the middle. */
  private static final class Art extends Drawable {
    private final Paint fill = new Paint();
    private final String word;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    Art(int color, int textColor, String word) {
      fill.setColor(color);
      this.word = word;
      paint.setColor(textColor);
      paint.setTextSize(18);
      paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public int getIntrinsicHeight() {
      return 48;
    }

    @Override
    public void draw(Canvas canvas) {
      canvas.drawRect(getBounds(), fill);
      canvas.drawText(word, getBounds().exactCenterX(), getBounds().exactCenterY() + 6, paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
    }

    @Override
    public int getOpacity() {
      return PixelFormat.OPAQUE;
    }
  }
}
