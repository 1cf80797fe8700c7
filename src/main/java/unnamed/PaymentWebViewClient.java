/*
 * WebViewClient for the payment WebView. When a page starts it shows a loading dialog. When a page
 * finishes it passes the URL to handleSubmitUrl, hands the page body to the script interface, sets
 * the toolbar's back and forward images from the history, and dismisses the dialog. Link
 * navigation stays inside the WebView, except for tel links.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.chinapnr.payment2.Payment;

class PaymentWebViewClient extends WebViewClient {
  final PaymentView paymentView;

  PaymentWebViewClient(PaymentView paymentView) {
    this.paymentView = paymentView;
  }

  public void onLoadResource(WebView paramWebView, String paramString) {
    super.onLoadResource(paramWebView, paramString);
    this.paymentView.logger.log("on load Resource  " + paramString);
  }

  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    this.paymentView.logger.log("on page finished  " + url);
    // This call runs synchronously, so for submit URLs the extra fetch completes before the images
    // are updated below.
    this.paymentView.handleSubmitUrl(url);
    
    // hands the page body to the "handler" JavaScript interface
    view.loadUrl("javascript:window.handler.show(document.body.innerHTML);");
    
    
    // It reads the static PaymentView.webView rather than the view argument. With no back history
    // it uses image 1, otherwise image 2; with no forward history it uses image 3, otherwise image
    // 4.
    if (!PaymentView.webView.canGoBack()){
    	this.paymentView.logger.log("finish can not go back");
    	this.paymentView.toolbar.backButton.setBackgroundDrawable(
      (Drawable)Payment.bitmaplist.get(1));
    }else{
    	this.paymentView.logger.log("finish can go back");
    	this.paymentView.toolbar.backButton.setBackgroundDrawable(
      (Drawable)Payment.bitmaplist.get(2));
    }

    if (!PaymentView.webView.canGoForward()){
    	this.paymentView.logger.log("finish can not forward");
    this.paymentView.toolbar.forwardButton.setBackgroundDrawable(
      (Drawable)Payment.bitmaplist.get(3));
    }else{
    	this.paymentView.logger.log("finish can forward");
    	this.paymentView.toolbar.forwardButton.setBackgroundDrawable(
      (Drawable)Payment.bitmaplist.get(4));
    }
    this.paymentView.postInvalidate();
    this.paymentView.logger.log("load finish");
    // The null check covers a finish with no earlier start; only the most recent loading dialog is
    // dismissed.
    if (PaymentView.loadingDialog != null) PaymentView.loadingDialog.dismiss();
  }

  public void onPageStarted(WebView paramWebView, String paramString, Bitmap paramBitmap) {
    super.onPageStarted(paramWebView, paramString, paramBitmap);
    this.paymentView.logger.log("on page start  " + paramString);
    // Each start opens a fresh loading dialog, including starts caused by redirects.
    this.paymentView.showLoading();
    this.paymentView.logger.log("load start");
  }

  public void onReceivedError(WebView paramWebView, int paramInt, String paramString1, String paramString2) {
    this.paymentView.logger.log("load error");

    super.onReceivedError(paramWebView, paramInt, paramString1, paramString2);
  }

  public void onReceivedHttpAuthRequest(WebView paramWebView, HttpAuthHandler paramHttpAuthHandler, String paramString1, String paramString2) {
    super.onReceivedHttpAuthRequest(paramWebView, paramHttpAuthHandler, paramString1, paramString2);
  }

  /**
   * URLs starting with tel return false and go to the WebView's default handling. Every other URL
   * is loaded into the same WebView, counted in loadCount, and true is returned.
   */
  public boolean shouldOverrideUrlLoading(WebView paramWebView, String paramString) {
    if (paramString.startsWith("tel"))
      return false;

    this.paymentView.logger.log("url shouldoverrideURL: " + paramString);

    paramWebView.loadUrl(paramString);
    PaymentView.loadCount += 1;
    this.paymentView.logger.log("loadcount***" + PaymentView.loadCount);

    return true;
  }
}
