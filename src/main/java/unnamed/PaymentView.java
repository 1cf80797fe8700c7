/*
 * Root vertical layout of the payment screen: a title bar with a logo, the WebView that shows the
 * payment pages, and a PaymentToolbar. The constructor reads the screen size and the PluginSetting
 * extra from the hosting activity's intent, builds the views, attaches the WebView clients, then
 * configures the WebView and loads the configured URL. Much of its state is static (context,
 * webView, loadingDialog, resultIntent) and shared with the client and listener classes, so a
 * second instance replaces what the first one set.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.chinapnr.payment2.Payment;
import com.chinapnr.payment2.PluginSetting;
import com.chinapnr.payment2.Test;

public class PaymentView extends LinearLayout{
  /**
   * Created before the constructor body runs, using the static flag, which is false at that point.
   */
  public Logger logger = new Logger(flag);
  private static LinearLayout titleBar;
  static ProgressDialog loadingDialog;
  private static int screenHeight;
  private static Context context;
  private long startTime;
  private PluginSetting setting;
  private static int screenWidth;
  private static ImageView logoView;
  PaymentToolbar toolbar;
  /**
   * Heights are in dp and are converted with dpToPx; the web view also has weight 1, so it takes
   * any spare vertical space.
   */
  int webHeight = 393;
  int titleHeight = 27;
  int toolbarHeight = 60;
  public static WebView webView;
  private static boolean flag = false;
  /**
   * Counts URLs loaded through shouldOverrideUrlLoading; nothing here resets it.
   */
  static int loadCount = 0;
  /**
   * The intent that launched the activity; it is returned as data with result 10 after a
   * successful payment.
   */
  static Intent resultIntent;

  /**
   * Multiplies by display density and adds 0.5 before truncating, which rounds non-negative values
   * to the nearest pixel; for example, 27 dp at density 1.5 gives 40.5 + 0.5 = 41.
   */
  public static int dpToPx(Context paramContext, float paramFloat)
  {
    return (int)(paramFloat * 
      paramContext.getResources().getDisplayMetrics().density + 0.5F);
  }

  /**
   * Uses the static context of the most recently built view; its only button ends the activity
   * with result 10.
   */
  public static void showSuccessDialog() {
    AlertDialog.Builder localBuilder = new AlertDialog.Builder(context);
    localBuilder.setMessage("支付成功");
    localBuilder.setTitle("提示");
    localBuilder.setPositiveButton("确定", new SuccessExitListener());
    localBuilder.create().show();
  }

  public PaymentView(Context paramContext)
  {
    super(paramContext);
    
    context = paramContext;
    // Runs first because buildLayout needs the screen size and setupWebView needs setting.
    loadScreenInfo();
    this.logger.log(Thread.currentThread().getName());

    buildLayout();

    // The clients are attached before setupWebView loads the URL, so the first page's start and
    // finish reach PaymentWebViewClient.
    setupClients();
    setupWebView();
    Test test = new Test();
    test.show("111");
    

  }

  private void loadScreenInfo() {
    DisplayMetrics localDisplayMetrics = new DisplayMetrics();
    ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(localDisplayMetrics);
    this.logger.log("screen w h" + localDisplayMetrics.widthPixels + "x" + 
      localDisplayMetrics.heightPixels);
    screenWidth = localDisplayMetrics.widthPixels;
    screenHeight = localDisplayMetrics.heightPixels;
    resultIntent = ((Activity)context).getIntent();
    // setupWebView reads setting directly, so the launching intent must carry this extra.
    setting = ((PluginSetting)resultIntent.getSerializableExtra("chinapnr"));
  }

  /**
   * Enables back and forward to match the WebView's current history.
   */
  final void updateNavButtons() {
    this.toolbar.backButton.setEnabled(webView.canGoBack());
    this.toolbar.forwardButton.setEnabled(webView.canGoForward());
  }

  private void buildLayout()
  {
    setOrientation(1);
    webView = new WebView(context);
    webView.setLayoutParams(
      new LinearLayout.LayoutParams(screenWidth, dpToPx(context, this.webHeight), 1.0F));
    logoView = new ImageView(context);
    logoView.setBackgroundDrawable((Drawable)Payment.bitmaplist.get(0));
    titleBar = new LinearLayout(context);
    titleBar.setBackgroundColor(-13613692);
    titleBar.setLayoutParams(
      new LinearLayout.LayoutParams(screenWidth, dpToPx(context, this.titleHeight)));
    titleBar.addView(logoView);
    titleBar.setGravity(17);
    addView(titleBar);
    addView(webView);
    // The toolbar's drawing height is one sixth of the screen height, while its layout height is
    // toolbarHeight dp; onDraw uses the former for the length of its lines and fills.
    this.toolbar = new PaymentToolbar(context, screenWidth, screenHeight / 6, webView);
    this.logger.log("dip to pix  " + dpToPx(context, this.webHeight));
    this.logger.log("dip to pix  " + dpToPx(context, this.titleHeight));
    this.logger.log("dip to pix  " + dpToPx(context, this.toolbarHeight));
    this.toolbar.setLayoutParams(new LinearLayout.LayoutParams(screenWidth, dpToPx(context, this.toolbarHeight)));
    this.logger.log("v_titlebar.getHeight()" + titleBar.getHeight());
    // init creates and adds the four buttons before the bar joins this layout.
    this.toolbar.init();
    addView(this.toolbar);
    postInvalidate();
  }

  private void setupWebView() {
    webView.overlayVerticalScrollbar();
    webView.getSettings().setSupportZoom(false);
    webView.getSettings().setSaveFormData(false);
    webView.getSettings().setSavePassword(false);
    webView.getSettings().setJavaScriptEnabled(true);
    // Exposes a Test instance to page scripts as window.handler; PaymentWebViewClient calls its
    // show method after every page finishes.
    webView.addJavascriptInterface(new Test(), "handler");
    
    // With no URL, nothing loads and a short toast asks for one to be set.
    if(setting.getUrl() !=null){
    	webView.loadUrl(setting.getUrl());
    }else{
    	Toast.makeText(context, "请设置url", Toast.LENGTH_SHORT).show();
    }
    
    this.logger.log("product env");

    // Copies the service number into the toolbar's shared static field, where the call dialog
    // reads it.
    PaymentToolbar.serviceTel = setting.getServiceTel();
  }

  private void setupClients() {
    webView.setWebViewClient(new PaymentWebViewClient(this));
    webView.setWebChromeClient(new PaymentChromeClient(this));
  }

  /**
   * Called at every page start. It creates a new cancelable spinner dialog (style 0) each time and
   * keeps only the latest one in the static field that onPageFinished dismisses.
   */
  final void showLoading() {
    this.startTime = System.currentTimeMillis();
    this.logger.log("currentTimeMillis()++++++" + this.startTime);
    loadingDialog = new ProgressDialog(context);
    loadingDialog.setProgressStyle(0);
    loadingDialog.setCancelable(true);
    loadingDialog.show();
  }

  /**
   * For URLs containing either submit path, it fetches the page again with GBK decoding and logs
   * it. Any exception, including a network failure, is only printed.
   */
  public void handleSubmitUrl(final String url) {
	  
	  if(url.contains("MPPay1Proc.do") || url.contains("MPPay2Proc.do")){
		  logger.log("submit true");
		  try {
			  String html = HttpFetcher.fetchText(url, "GBK");
			  logger.log("html    "+html);
		  } catch (Exception e) {
			  e.printStackTrace();
		  }
	  }
  }
}
