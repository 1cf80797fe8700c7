/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory of the WeChat open SDK (not rebuilt here),
 * with the stand-in WeChat app behind its IWXAPI. WeChat is NOT installed unless a test or the
 * launcher calls markWXAppInstalled(supportApi) (markWXAppUninstalled() undoes it). With WeChat
 * installed and the app registered, sendReq takes a SendMessageToWX.Req that carries content,
 * records it in sentRequests and, on the main looper, answers as WeChat does: it starts the
 * app's <package>.wxapi.WXEntryActivity with the answer (ERR_OK and the transaction), which
 * handleIntent hands to the activity's onResp. A request without content is refused (false).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
  /** Every request the stand-in WeChat accepted, oldest first. */
  public static final List<BaseReq> sentRequests = new ArrayList<BaseReq>();

  private static final String EXTRA_ERR_CODE = "_wxapi_resp_errcode";
  private static final String EXTRA_ERR_STR = "_wxapi_resp_errstr";
  private static final String EXTRA_TRANSACTION = "_wxapi_resp_transaction";

  /** The API level of the installed WeChat; 0 while WeChat is not installed. */
  private static volatile int installedSupportApi = 0;

  public static void markWXAppInstalled(int supportApi) {
    installedSupportApi = supportApi;
  }

  public static void markWXAppUninstalled() {
    installedSupportApi = 0;
  }

  /**
   * checkSignature is ignored here. The SDK uses it to check the signature of the installed WeChat
   * app before talking to it.
   */
  public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
    return new StandInWXAPI(context, appId);
  }

  private static final class StandInWXAPI implements IWXAPI {
    private final Context context;
    private final String appId;
    private boolean registered;

    StandInWXAPI(Context context, String appId) {
      this.context = context;
      this.appId = appId;
    }

    public boolean isWXAppInstalled() {
      return installedSupportApi != 0;
    }

    public boolean registerApp(String appId) {
      registered = isWXAppInstalled() && appId != null && appId.equals(this.appId);
      return registered;
    }

    public int getWXAppSupportAPI() {
      return installedSupportApi;
    }

    /**
     * Only onResp is ever called here, and the transaction put into the answer is never read back.
     * The SDK can also hand a request from WeChat to onReq, and its BaseResp carries the
     * transaction.
     */
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
      if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
        return false;
      }
      BaseResp resp = new BaseResp();
      resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_SENT_FAILED);
      resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
      handler.onResp(resp);
      return true;
    }

    public boolean sendReq(BaseReq req) {
      // Any request other than a SendMessageToWX.Req is refused here, though the SDK also sends
      // other request types.
      if (!isWXAppInstalled() || !registered || !(req instanceof SendMessageToWX.Req)) {
        return false;
      }
      SendMessageToWX.Req send = (SendMessageToWX.Req) req;
      if (send.message == null || send.message.mediaObject == null) {
        return false;
      }
      synchronized (sentRequests) {
        sentRequests.add(req);
      }
      String pkg = context.getPackageName();
      final Intent answer = new Intent();
      answer.setClassName(pkg, pkg + ".wxapi.WXEntryActivity");
      answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      answer.putExtra(EXTRA_ERR_CODE, BaseResp.ErrCode.ERR_OK);
      answer.putExtra(EXTRA_TRANSACTION, req.transaction);
      final Context app = context.getApplicationContext();
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        public void run() {
          app.startActivity(answer);
        }
      });
      return true;
    }
  }
}
