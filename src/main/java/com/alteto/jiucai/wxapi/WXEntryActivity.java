/*
 * Receives WeChat SDK callbacks for login and sharing. onCreate and onNewIntent pass each incoming
 * Intent to the SDK, which calls onReq or onResp. onResp shows a result toast and closes the
 * screen, except after a successful login. In that case WXLoginTask posts the auth code to the
 * backend. On success it saves the user session, marks the lock pattern as unlocked and moves to
 * BridgeActivity before finishing; on a business error it shows a toast and finishes.
 */
package com.alteto.jiucai.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.alteto.jiucai.BridgeActivity;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.session.SessionManager;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信接口接入(登录、分享回调)
 * 
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

  /** 微信登录请求标识 */
  public static final String REQUEST_LOGIN = "jiucailogin";

  /** 微信接入调用接口 */
  IWXAPI mWxApi;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 初始化微信接口并处理Intent
    mWxApi = WXAPIFactory.createWXAPI(this, "WX_APP_ID_PLACEHOLDER");
    mWxApi.registerApp("WX_APP_ID_PLACEHOLDER");
    mWxApi.handleIntent(this.getIntent(), this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent keeps getIntent in line with the latest delivery, since this activity can be
    // reused for a new callback.
    setIntent(intent);
    mWxApi.handleIntent(intent, this);
  }

  /**
   * 收到微信的请求
   */
  @Override
  public void onReq(BaseReq req) {
    ToastUtil.show(this, req.openId);
  }

  /**
   * 响应微信回调
   */
  @Override
  public void onResp(BaseResp resp) {
    // Stays false on every path except a successful login, and decides below whether the screen
    // closes now.
    boolean wxLogin = false;
    String result;
    switch (resp.errCode) {
    case BaseResp.ErrCode.ERR_OK:
      // SendAuth.Resp marks a login reply; any other response type is treated as a share.
      if (resp instanceof SendAuth.Resp) {
        // 微信登录
        SendAuth.Resp r = (SendAuth.Resp) resp;
        // 发往后台
        new WXLoginTask(this, r.code).execute();
        // 标识微信登录
        wxLogin = true;
        result = "微信授权成功";
      } else {
        // 微信分享
        result = "分享成功";
      }
      break;
    case BaseResp.ErrCode.ERR_USER_CANCEL:
      if (resp instanceof SendAuth.Resp) {
        result = "取消授权";
      } else {
        result = "取消分享";
      }
      break;
    case BaseResp.ErrCode.ERR_AUTH_DENIED:
      result = "授权失败";
      break;
    default:
      result = "未知错误";
      break;
    }
    Toast.makeText(this, result, Toast.LENGTH_LONG).show();

    // 微信登录需要跳转
    if (!wxLogin) {
      this.finish();
    }
  }

  /**
   * 微信登录任务
   * 
   */
  class WXLoginTask extends MyAsyncTask {
    /** 微信授权码 */
    private String mAuthCode;

    /**
     * 微信登录任务
     * 
     * @param context
     * @param authCode
     *          微信获取的授权码
     */
    public WXLoginTask(Context context, String authCode) {
      super(context);
      this.mAuthCode = authCode;
    }

    @Override
    protected String doTask(String... params) {
      // Posts the auth code synchronously as "auth_code" and returns the reply text to the base
      // task.
      return HttpUtil.postSync("https://api.example/api/v1/users/wx_login.json",
          new Request(mContext, "auth_code", mAuthCode).getParams());
    }

    @Override
    protected void onBizSuccess(Response resp) {
      // 保存用户的个人信息
      SessionManager sessionManager = SessionManager.getInstance(mContext);
      // A different user id wipes the private preferences first, so data from the previous account
      // does not carry over.
      if (!sessionManager.isSameUser(resp.getDataString("user_id"))) {
        sessionManager.clearPrivatePrefs();
      }
      sessionManager.setUserId(resp.getDataString("user_id"));
      sessionManager.setUserToken(resp.getDataString("token"));
      // Clearing the profile first drops fields from earlier logins before the id, mobile number
      // and name from this reply are written.
      sessionManager.clearUserProfile();
      sessionManager.updateUserProfiles("id", resp.getDataString("user_id"), "mobileNo",
          resp.getDataString("mobile_no"), "name", resp.getDataString("name"));

      // 设置解锁状态
      new LockPatternUtils(WXEntryActivity.this).refreshLockedTime(true);
      // 跳转
      TeslaUtil.gotoActivity(WXEntryActivity.this, BridgeActivity.class);
      // Finishing here closes the screen that onResp left open for the login.
      WXEntryActivity.this.finish();
    }

    @Override
    protected void onBizError(Response resp) {
      super.onBizError(resp);
      // 失败关闭当前页面
      ToastUtil.show(mContext, "微信登录失败，请稍后重试");
      WXEntryActivity.this.finish();
    }
  }
}
