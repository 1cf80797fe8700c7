/*
 * Horizontal bar under the payment WebView with four buttons, each one quarter of the given width:
 * back, forward, call service and exit. Touches drive it: onTouch stores the touched button's id
 * (1 to 4) in selectedIndex and the press state in pressed, acts on the WebView or opens a dialog,
 * and asks for a redraw. onDraw then draws the dividers, repaints that one segment and swaps its
 * button image from Payment.bitmaplist. The buttons are null until init runs, and the static
 * serviceTel must be set before the call dialog opens.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.chinapnr.payment2.Payment;

public class PaymentToolbar extends LinearLayout implements View.OnTouchListener {
  private Context context;
  /**
   * Set true on ACTION_DOWN and false on ACTION_UP. It starts true, but before any touch
   * selectedIndex is 0, which matches no case in onDraw, so nothing is highlighted.
   */
  private boolean pressed = true;
  /**
   * Id of the last touched button, 1 to 4; it is 0 until the first touch.
   */
  private int selectedIndex;
  private int width;
  private int height;
  /**
   * width / 4 in integer division: width 1080 gives 270, and width 722 gives 180, which leaves 2
   * pixels past the fourth segment.
   */
  private int segmentWidth;
  public ImageButton backButton;
  public ImageButton forwardButton;
  private ImageButton serviceButton;
  private ImageButton exitButton;
  private static int highlightColor = -14668199;
  /**
   * onDraw repaints a released segment with this same value, so the segment blends back into the
   * bar.
   */
  private static int barColor = -13613692;
  /**
   * Shared by every toolbar; PaymentView fills it from the plugin settings, and the call dialog
   * and CallServiceListener read it.
   */
  public static String serviceTel;
  private WebView webView;
  /**
   * Created during field initialisation, so it binds to the Looper of the thread that constructs
   * the toolbar; onTouch posts image changes to it.
   */
  public Handler handler = new ButtonHandler(this);

  /**
   * The body is empty, so every log call in this class does nothing, although its string argument
   * is still built.
   */
  public void log(String paramString) {
  }

  public PaymentToolbar(Context context, int width, int height, WebView webView)
  {
    super(context);
    this.context = context;
    this.width = width;
    this.height = height;
    this.segmentWidth = (width / 4);
    this.webView = webView;
  }

  public void init() {
    // 0 is horizontal, so the buttons are laid out left to right in the order they are added.
    setOrientation(0);

    log("start init");
    this.backButton = new ImageButton(this.context);
    this.forwardButton = new ImageButton(this.context);
    this.serviceButton = new ImageButton(this.context);
    this.exitButton = new ImageButton(this.context);

    // onTouch and onDraw tell the buttons apart by these ids, so they must stay unique and match
    // the case labels there.
    this.backButton.setId(1);
    this.forwardButton.setId(2);
    this.serviceButton.setId(3);
    this.exitButton.setId(4);

    // Each button starts with its normal image. For button k the normal image is entry 2k and the
    // pressed image is entry 2k-1; for example, exit is button 4, with normal image 8 and pressed
    // image 7.
    this.backButton.setBackgroundDrawable((Drawable)Payment.bitmaplist.get(2));

    // Each button is one segment wide, and -2 makes its height wrap its content.
    this.backButton.setLayoutParams(new LinearLayout.LayoutParams(this.segmentWidth, -2));
    this.forwardButton.setBackgroundDrawable((Drawable)Payment.bitmaplist.get(4));

    this.forwardButton.setLayoutParams(new LinearLayout.LayoutParams(this.segmentWidth, -2));
    this.serviceButton.setBackgroundDrawable((Drawable)Payment.bitmaplist.get(6));

    this.serviceButton.setLayoutParams(new LinearLayout.LayoutParams(this.segmentWidth, -2));
    this.exitButton.setBackgroundDrawable((Drawable)Payment.bitmaplist.get(8));

    this.exitButton.setLayoutParams(new LinearLayout.LayoutParams(this.segmentWidth, -2));

    addView(this.backButton);
    addView(this.forwardButton);
    addView(this.serviceButton);
    addView(this.exitButton);
    setBackgroundColor(barColor);

    // One listener serves all four buttons; because onTouch returns false, each button still gets
    // its own touch handling.
    this.backButton.setOnTouchListener(this);
    this.forwardButton.setOnTouchListener(this);
    this.serviceButton.setOnTouchListener(this);
    this.exitButton.setOnTouchListener(this);
    log("init over");
  }

  /**
   * The message shows serviceTel. The positive button dials through CallServiceListener and the
   * negative button only dismisses the dialog.
   */
  void showCallDialog() {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.context);
    localBuilder.setMessage("是否拨打客服电话？" + serviceTel);
    localBuilder.setTitle("提示");
    localBuilder.setPositiveButton("确定", new CallServiceListener(this));
    localBuilder.setNegativeButton("取消", new CancelCallListener(this));
    localBuilder.create().show();
  }

  /**
   * The positive button ends the activity with result 11 and the negative button dismisses the
   * dialog.
   */
  void showExitDialog() {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(this.context);
    localBuilder.setMessage("没有完成支付，是否要退出？");
    localBuilder.setTitle("提示");
    localBuilder.setPositiveButton("确定", new ConfirmExitListener(this));
    localBuilder.setNegativeButton("取消", new CancelExitListener(this));
    localBuilder.create().show();
  }

  /**
   * At each of the three segment boundaries x it draws two lines in different colours, at x-1 and
   * at x; with a segment of 270 these are 269/270, 539/540 and 809/810. It then repaints the
   * selected segment: pressed fills it with the highlight fill and sets the odd image, released
   * fills it with the bar colour and restores the even image.
   */
  protected void onDraw(Canvas paramCanvas) {
    super.onDraw(paramCanvas);
    Paint localPaint = new Paint();
    localPaint.setColor(-11575407);
    paramCanvas.drawLine(this.segmentWidth - 1, 0.0F, this.segmentWidth - 1, this.height, localPaint);
    localPaint.setColor(-14734513);
    paramCanvas.drawLine(this.segmentWidth, 0.0F, this.segmentWidth, this.height, localPaint);

    localPaint.setColor(-11575407);
    paramCanvas.drawLine(2 * this.segmentWidth - 1, 0.0F, 2 * this.segmentWidth - 1, this.height, localPaint);
    localPaint.setColor(-14734513);
    paramCanvas.drawLine(2 * this.segmentWidth, 0.0F, 2 * this.segmentWidth, this.height, localPaint);

    localPaint.setColor(-11575407);
    paramCanvas.drawLine(3 * this.segmentWidth - 1, 0.0F, 3 * this.segmentWidth - 1, this.height, localPaint);
    localPaint.setColor(-14734513);
    paramCanvas.drawLine(3 * this.segmentWidth, 0.0F, 3 * this.segmentWidth, this.height, localPaint);
    if (this.pressed)
    {
      log("changeviewid    " + this.selectedIndex);
      switch (this.selectedIndex) {
      case 1:
        // Back and forward are highlighted only while that button has focus; service and exit are
        // highlighted without that check.
        if (this.backButton.isFocused()) {
          log("iv1 focused");

          localPaint = new Paint();
          localPaint.setColor(-14668199);
          // The fill stops 2 pixels before the boundary and the next segments start 1 pixel after
          // it, which keeps both divider lines visible.
          paramCanvas.drawRect(0.0F, 0.0F, this.segmentWidth - 2, this.height, localPaint);
          this.backButton.setBackgroundDrawable(
            (Drawable)Payment.bitmaplist.get(1));
        }

        break;
      case 2:
        if (this.forwardButton.isFocused()) {
          log("iv2 focused");

          localPaint = new Paint();
          localPaint.setColor(-14668199);
          paramCanvas.drawRect(this.segmentWidth + 1, 0.0F, 2 * this.segmentWidth - 2, this.height, localPaint);
          this.forwardButton.setBackgroundDrawable(
            (Drawable)Payment.bitmaplist.get(3));
        }

        break;
      case 3:
        localPaint = new Paint();
        localPaint.setColor(-14668199);
        paramCanvas.drawRect(2 * this.segmentWidth + 1, 0.0F, 3 * this.segmentWidth - 2, this.height, localPaint);
        this.serviceButton.setBackgroundDrawable(
          (Drawable)Payment.bitmaplist.get(5));
        log("bt3");

        break;
      case 4:
        localPaint = new Paint();
        localPaint.setColor(-14668199);
        // The last fill runs to 4 * segmentWidth rather than the full width, so any remainder
        // pixels from the division stay uncovered.
        paramCanvas.drawRect(3 * this.segmentWidth + 1, 0.0F, 4 * this.segmentWidth, this.height, localPaint);
        this.exitButton.setBackgroundDrawable(
          (Drawable)Payment.bitmaplist.get(7));
        log("bt4");
      }
    }
    else
    {
      log("changeviewid    " + this.selectedIndex);
      switch (this.selectedIndex) {
      case 1:
        localPaint = new Paint();
        localPaint.setColor(-13613692);
        paramCanvas.drawRect(0.0F, 0.0F, this.segmentWidth - 2, this.height, localPaint);
        this.backButton.setBackgroundDrawable(
          (Drawable)Payment.bitmaplist.get(2));

        break;
      case 2:
        localPaint = new Paint();
        localPaint.setColor(-13613692);
        paramCanvas.drawRect(this.segmentWidth + 1, 0.0F, 2 * this.segmentWidth - 2, this.height, localPaint);
        this.forwardButton.setBackgroundDrawable(
          (Drawable)Payment.bitmaplist.get(4));

        break;
      case 3:
        localPaint = new Paint();
        localPaint.setColor(-13613692);
        paramCanvas.drawRect(2 * this.segmentWidth + 1, 0.0F, 3 * this.segmentWidth - 2, this.height, localPaint);
        this.serviceButton.setBackgroundDrawable(
          (Drawable)Payment.bitmaplist.get(6));
        log("bt3");

        break;
      case 4:
        localPaint = new Paint();
        localPaint.setColor(-13613692);
        paramCanvas.drawRect(3 * this.segmentWidth + 1, 0.0F, 4 * this.segmentWidth, this.height, localPaint);
        this.exitButton.setBackgroundDrawable(
          (Drawable)Payment.bitmaplist.get(8));
        log("bt4");
      }
    }
  }

  /**
   * ACTION_DOWN (0) does the work: it marks the button pressed, records its id, requests a redraw
   * and performs the button's action. ACTION_UP (1) only clears pressed and redraws, and other
   * actions are ignored. Returning false lets the touched button handle the event as well.
   */
  public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
    if (paramMotionEvent.getAction() == 0) {
      log("changeviewid    " + this.selectedIndex);
      this.pressed = true;
      switch (paramView.getId()) {
      case 1:
        this.selectedIndex = 1;
        postInvalidate();
        log("bt1   press");

        // It goes back if possible, then picks the image from the remaining history: message 1
        // (image 1) if it can still go back, otherwise message 2 (image 2).
        if (this.webView.canGoBack()) {
          this.webView.goBack();
        }

        if (this.webView.canGoBack())
          this.handler.sendEmptyMessage(1);
        else
          this.handler.sendEmptyMessage(2);

        break;
      case 2:
        this.selectedIndex = 2;
        postInvalidate();
        log("bt2   press");

        if (this.webView.canGoForward()) {
          log("case 2 can go forward");
          this.webView.goForward();
        } else {
          log("case 2 can not go froward");
        }

        // Forward maps the other way round: message 4 (image 4) if it can still go forward,
        // otherwise message 3 (image 3).
        if (this.webView.canGoForward())
          this.handler.sendEmptyMessage(4);
        else {
          this.handler.sendEmptyMessage(3);
        }

        break;
      case 3:
        this.selectedIndex = 3;
        postInvalidate();
        log("bt3   press");

        // Both dialogs open on press, not on release, so the dialog is already showing when the
        // finger lifts.
        showCallDialog();

        break;
      case 4:
        this.selectedIndex = 4;
        postInvalidate();
        log("bt4   press");

        showExitDialog();
      }

    }
    else if (paramMotionEvent.getAction() == 1) {
      this.pressed = false;
      switch (paramView.getId()) {
      case 1:
        this.selectedIndex = 1;
        postInvalidate();
        log("bt1   up");

        break;
      case 2:
        this.selectedIndex = 2;
        postInvalidate();
        log("bt2   up");

        break;
      case 3:
        this.selectedIndex = 3;
        postInvalidate();
        log("bt3   up");

        break;
      case 4:
        this.selectedIndex = 4;
        postInvalidate();
        log("bt4   up");
      }

    }

    return false;
  }

  /**
   * The bar itself consumes no touches; all handling comes through the buttons' listener.
   */
  public boolean onTouchEvent(MotionEvent event) {
    return false;
  }
}
