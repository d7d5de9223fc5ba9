/*
 * Sign-in screen offering mobile sign-in, login with an existing account, QQ login and WeChat
 * login. The QQ path runs in steps: doQQLogin reuses a valid QQ session or asks QQ to authorize,
 * getQQUserInfo then fetches the profile, and QQLoginTask sends platform, openid, nickname, gender
 * and avatar URL to the server. On a successful reply the task stores the user ID, token and
 * profile in the session manager, refreshes the lock-pattern time and moves to BridgeActivity. The
 * WeChat path only sends an authorization request tagged with WXEntryActivity's login constant.
 */
package com.alteto.jiucai;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alteto.jiucai.bean.Request;
import com.alteto.jiucai.bean.Response;
import com.alteto.jiucai.lock.LockPatternUtils;
import com.alteto.jiucai.task.MyAsyncTask;
import com.alteto.jiucai.util.HttpUtil;
import com.alteto.jiucai.util.TeslaUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.util.WXUtil;
import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.TitleView;
import com.alteto.jiucai.wxapi.WXEntryActivity;
import com.tencent.connect.UserInfo;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 登陆
 */
public class SigninActivity extends BaseActivity {

	/**
	 * The click attributes name handler methods by string, so renaming doClickEvent, doQQLogin or
	 * doWXLogin means changing these annotations too.
	 */
	@ViewInject(id = R.id.btn_signin_mobile, click = "doClickEvent")
	Button btnSigninMobile;
	@ViewInject(id = R.id.btn_login, click = "doClickEvent")
	TextView btnLogin;
	@ViewInject(id = R.id.btn_qq, click = "doQQLogin")
	Button btnQQ;
	@ViewInject(id = R.id.btn_wx, click = "doWXLogin")
	Button btnWX;

	Tencent mTencent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_signin);

		TitleView tv = (TitleView) findViewById(R.id.titleView1);
		tv.setTitleText(R.string.title_activity_signin);
		tv.getTitleBack().setVisibility(View.GONE);
		
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", getApplicationContext());
	}

	public void doClickEvent(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			TeslaUtil.gotoActivity(this, LoginActivity.class);
			break;
		case R.id.btn_signin_mobile:
			TeslaUtil.gotoActivity(this, MobileSigninActivity.class);
			break;
		default:
			break;
		}
	}

	public void doQQLogin(View v)
	{
		// A session that is still valid skips authorization and goes straight to the profile
		// request.
		if(mTencent.isSessionValid()) {
			Log.v("QQ", "QQ session valid");
			getQQUserInfo();
		}
		else
		{
			mTencent.login(this, "get_simple_userinfo", new BaseUiListener(){
				@Override
				protected void doComplete(JSONObject json) {
					super.doComplete(json);
					// QQ replies carry a "ret" code; any value other than 0 shows a failure toast
					// and stops the flow.
					int ret = json.getIntValue("ret");
					if (ret != 0) {
						ToastUtil.show(getApplicationContext(), "QQ登录授权失败");
						
						return;
					}
					
					getQQUserInfo();
				}
			});
		}
	}
	
	private void getQQUserInfo()
	{
		ToastUtil.show(getApplicationContext(), "QQ登录授权成功");
		// Uses the token from the login that just finished, or from the still-valid session.
		UserInfo info = new UserInfo(this, mTencent.getQQToken());
		info.getUserInfo(new BaseUiListener(){
			@Override
			protected void doComplete(JSONObject json) {
				super.doComplete(json);
				int ret = json.getIntValue("ret");
				if (ret != 0) {
					ToastUtil.show(getApplicationContext(), "QQ获取用户信息失败");
					return;
				}
				
				// The openid comes from the QQ session, not from the profile JSON; the other three
				// values are read from the profile fields "nickname", "gender" and
				// "figureurl_qq_2".
				String openid = mTencent.getOpenId();
				String nickname = json.getString("nickname");
				String sex = json.getString("gender");
				String avatarUrl = json.getString("figureurl_qq_2");
				Log.v("QQ x", openid);
				// Arguments are positional and must stay in the order that QQLoginTask.doTask
				// reads by index.
				new QQLoginTask(SigninActivity.this).execute("qq", openid, nickname, sex, avatarUrl);
			}
		});
	}
	
	public void doWXLogin(View v)
	{
		IWXAPI api = WXUtil.registerWX(this);
		SendAuth.Req req = new SendAuth.Req();
		// Requests the user-info scope; the state value lets the WeChat callback recognize this
		// request as a login.
		req.scope = "snsapi_userinfo";
		req.state = WXEntryActivity.REQUEST_LOGIN;
		api.sendReq(req);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards activity results to the QQ SDK, which is how the login listener in doQQLogin
		// receives its answer.
		mTencent.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	class QQLoginTask extends MyAsyncTask {

		public QQLoginTask(Context context) {
			super(context);
		}

		@Override
		protected String doTask(String... params) {

			// params[0] to params[4] map to platform, openid, nickname, sex and avatar_url; the
			// method returns the raw server reply as a string.
			Map<String, String> data = new HashMap<String, String>();
			data.put("platform", params[0]);
			data.put("openid", params[1]);
			data.put("nickname", params[2]);
			data.put("sex", params[3]);
			data.put("avatar_url", params[4]);

			Request req = new Request(mContext, data);

			return HttpUtil.postSync("https://www.server.example/api/v1/users/open_signin.json", req.getParams());
		}

		@Override
		protected void onBizSuccess(Response resp) {
			// When a different user signs in, the previous user's private preferences are cleared
			// before the new ID and token are saved.
			if (!mSessionMgr.isSameUser(resp.getDataString("user_id")))
				mSessionMgr.clearPrivatePrefs();
			mSessionMgr.setUserId(resp.getDataString("user_id"));
			mSessionMgr.setUserToken(resp.getDataString("token"));

			// The stored profile is cleared and refilled with only the ID, mobile number and name
			// from the reply.
			mSessionMgr.clearUserProfile();
			mSessionMgr.updateUserProfiles("id", resp.getDataString("user_id"),
					"mobileNo", resp.getDataString("mobile_no"), 
					"name", resp.getDataString("name"));
			
			Log.v("QQ", "onBizSuccess");
			new LockPatternUtils(SigninActivity.this).refreshLockedTime(true);

			Log.v("QQ", "onBizSuccess2");
			TeslaUtil.gotoActivity(SigninActivity.this, BridgeActivity.class);
			Log.v("QQ", "onBizSuccess3");
			// Finishing removes the sign-in screen, so Back from BridgeActivity does not return
			// here.
			finish();

			Log.v("QQ", "onBizSuccess4");
		}
	}
	
	private class BaseUiListener implements IUiListener
	{
		@Override
		public void onComplete(Object response) {
			try {
				// Every QQ reply is parsed as JSON before it reaches doComplete; a parse failure,
				// or any exception thrown inside doComplete, shows a toast with its message
				// instead.
				JSONObject jsonObject = JSON.parseObject(response.toString());
				doComplete(jsonObject);
			} catch (Exception e) {
				ToastUtil.show(getApplicationContext(), e.getMessage());
				e.printStackTrace();
			}
		}
		
		/**
		 * Does nothing by default; the anonymous subclasses above override it and call super
		 * first.
		 */
		protected void doComplete(JSONObject values)
		{
			
		}
	
		@Override
		public void onError(UiError e) {
			ToastUtil.show(getApplicationContext(), "QQ登录错误:" + e.errorMessage);
		}

		@Override
		public void onCancel() {
			ToastUtil.show(getApplicationContext(), "取消QQ登录");
		}
	}

}
