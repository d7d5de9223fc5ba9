/*
 * Lets the user share an item's title and link, received as the "rssTitle" and "rssUrl" extras, to
 * QQ friends, QQ Zone, WeChat chats or the WeChat timeline. onCreate wires the share buttons to
 * onClick, stores the extras and creates the QQ and WeChat API objects, so every share method
 * relies on those fields being set first. QQ shares report success through a listener that starts
 * QQShareTask with the title and a target tag. Both WeChat routes go through shareToWXByType,
 * which sends one web-page message and then closes the activity.
 */
package com.alteto.jiucai;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alteto.jiucai.adapter.QQUiListener;
import com.alteto.jiucai.task.QQShareTask;
import com.alteto.jiucai.util.BitmapUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

/**
 * 分享界面
 */
public class ShareStockInfoActivity extends Activity implements View.OnClickListener {

	// QQ
	Tencent mTencent;

	// 微信
	private IWXAPI mWxApi;

	// 控件
	LinearLayout shareToQQ;
	LinearLayout shareToQQZone;
	LinearLayout shareToWX;
	LinearLayout shareToWXTimeLine;
	RelativeLayout shareBar;

	/**
	 * These stay null when the activity starts without an intent; they are read only when a share
	 * button is clicked, not at creation.
	 */
	String infoTitle = null;
	String infoUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_open_share);

		initView();

		Intent intent = getIntent();
		if (intent != null) {
			infoTitle = getIntent().getStringExtra("rssTitle");
			infoUrl = getIntent().getStringExtra("rssUrl");
		}

		// Stretches the window to fill the screen in both directions, overriding the size the
		// layout or theme would give it.
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// 初始化share sdk
		// 参数1为当前Activity， 参数2为开发者在QQ互联申请的APP ID
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);

		// 微信
		mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// Registering with the same ID used to create mWxApi has to happen before any sendReq call
		// in shareToWXByType.
		mWxApi.registerApp("YOUR_WX_APP_ID");
	}

	private void initView() {
		// 初始化控件
		shareToQQ = (LinearLayout) findViewById(R.id.open_share_qq);
		shareToQQZone = (LinearLayout) findViewById(R.id.open_share_qqzone);
		shareToWX = (LinearLayout) findViewById(R.id.open_share_wx);
		shareToWXTimeLine = (LinearLayout) findViewById(R.id.open_share_wxcircle);
		shareBar = (RelativeLayout) findViewById(R.id.main_share_bar);

		// 添加监听器
		shareToQQ.setOnClickListener(this);
		shareToQQZone.setOnClickListener(this);
		shareToWX.setOnClickListener(this);
		shareToWXTimeLine.setOnClickListener(this);
		shareBar.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		// 分享到qq好友
		case R.id.open_share_qq:
			this.shareToQQ();
			break;

		// 分享到qq空间
		case R.id.open_share_qqzone:
			this.shareToQQZone();
			break;

		// 分享到微信
		case R.id.open_share_wx:
			this.shareToWX();
			break;

		// 分享到微信朋友圈
		case R.id.open_share_wxcircle:
			this.shareToWXTimeLine();
			break;

		default:
			break;
		}

	}

	/**
	 * 点击按钮:分享到qq好友
	 */
	private void shareToQQ() {
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		final String shareString = infoTitle;
		params.putString("title", shareString);
		final String shareLinkString = infoUrl;
		params.putString("targetUrl", shareLinkString);
		params.putString("appName", getResources().getString(
				R.string.app_name));
		// onComplete is the only callback overridden here; it starts QQShareTask with the title
		// and the tag "qq" so the task can tell this target from QQ Zone.
		mTencent.shareToQQ(this, params, new QQUiListener(this) {
			@Override
			public void onComplete(Object response) {
				new QQShareTask(ShareStockInfoActivity.this).execute(infoTitle,
						"qq");
			}
		});
	}

	private void shareToQQZone() {
		// 分享到qq空间
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		// 内容地址
		final String infolink = infoUrl;
		// 分享标题
		final String shareTitle = infoTitle;
		final String shareSummary = "来自韭菜炒股";

		// 分享标题
		params.putString("title", shareTitle);
		// 分享摘要
		params.putString("summary", shareSummary);
		// 内容地址
		params.putString("targetUrl", infolink);

		// Same completion handling as shareToQQ, but tagged "qqzone"; unlike the friend share,
		// this one adds a fixed summary and no app name.
		mTencent.shareToQzone(this, params, new QQUiListener(this) {
			@Override
			public void onComplete(Object response) {
				new QQShareTask(ShareStockInfoActivity.this).execute(infoTitle,
						"qqzone");
			}
		});

	}

	private void shareToWX() {

		shareToWXByType(false);

	}

	private void shareToWXTimeLine() {
		// Timeline sharing needs a newer WeChat client, so the installed client's API level is
		// compared with OpenShareActivity's threshold; a lower value only shows a toast and leaves
		// the activity open.
		if (mWxApi.getWXAppSupportAPI() < OpenShareActivity.TIMELINE_SUPPORTED_VERSION) {
			// 不支持微信朋友圈
			ToastUtil.show(this, R.string.lbl_bad_wx_version);
		} else {

			shareToWXByType(true);

		}

	}

	/**
	 * isWXCircle selects the timeline scene when true and a one-to-one chat when false; the
	 * message is a web page whose link and title come from the intent extras.
	 */
	private void shareToWXByType(boolean isWXCircle) {

		WXWebpageObject webpage = new WXWebpageObject(infoUrl);
		WXMediaMessage msg = new WXMediaMessage();
		msg.mediaObject = webpage;
		msg.title = infoTitle;

		Bitmap thumb = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.sharethumbdata);
		// The bundled drawable is scaled to a 120 by 120 thumbnail and then converted to bytes,
		// keeping the message thumbnail small.
		Bitmap thumbBmp = Bitmap.createScaledBitmap(thumb, 120, 120, true);
		msg.thumbData = BitmapUtil.convertBitmap2Bytes(thumbBmp);

		SendMessageToWX.Req req = new SendMessageToWX.Req();
		// The current time in milliseconds serves as the transaction tag, so two sends in the same
		// millisecond would share one tag.
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = msg;

		if (isWXCircle) {
			// 朋友圈
			req.scene = SendMessageToWX.Req.WXSceneTimeline;
		} else {
			// 好友
			req.scene = SendMessageToWX.Req.WXSceneSession;
		}

		mWxApi.sendReq(req);
		// The activity finishes right after the request is handed to WeChat, whatever the outcome;
		// the QQ paths do not finish it.
		this.finish();

	}

}
