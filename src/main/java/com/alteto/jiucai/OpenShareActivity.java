/*
 * Share sheet that sends an image to QQ, QQ Zone, WeChat chat or WeChat Moments. The Tencent and
 * WeChat API objects are created in onCreate. The share type, image path and stock code and name
 * are read from the intent in onResume, so they are in place before any click reaches
 * onClickEvent. QQ shares get their title, link and summary from setBundleContent, and for the
 * "bwh" type their callbacks post QQShareTask. WeChat shares send the image file with a 150x150
 * thumbnail and close the activity. A click on the background bar closes it without sharing.
 */
package com.alteto.jiucai;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alteto.jiucai.adapter.QQUiListener;
import com.alteto.jiucai.task.QQShareTask;
import com.alteto.jiucai.util.BitmapUtil;
import com.alteto.jiucai.util.DateUtil;
import com.alteto.jiucai.util.ToastUtil;
import com.alteto.jiucai.widget.BaseActivity;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;

import net.tsz.afinal.annotation.view.ViewInject;

public class OpenShareActivity extends BaseActivity {

	Tencent mTencent;
	private IWXAPI mWxApi;
	/**
	 * "bwh" selects stock-specific text and link; any other value, including null, gets the
	 * generic income title and site link.
	 */
	String mShareType;
	String mShareImgPath;
	
	String mShareStkCode;
	String mShareStkName;
	@ViewInject(id=R.id.main_share_bar,click="onClickEvent")
	RelativeLayout mainShareBar;
	@ViewInject(id=R.id.open_share_qq,click="onClickEvent")
	LinearLayout openShareQQ;
	@ViewInject(id=R.id.open_share_qqzone,click="onClickEvent")
	LinearLayout openShareQQZone;
	@ViewInject(id=R.id.open_share_wx,click="onClickEvent")
	LinearLayout openShareWX;
	@ViewInject(id=R.id.open_share_wxcircle,click="onClickEvent")
	LinearLayout openWXCircle;
	
	/**
	 * Thumbnail width and height in pixels for WeChat messages.
	 */
	static final int THUMB_SIZE = 150;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_open_share);
		// Stretches the window to the full screen width and height, so the background bar covers
		// the screen.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,  
				  					WindowManager.LayoutParams.MATCH_PARENT); 
		mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
		
		mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
		// The WeChat API is registered with the same id it was created with before any sendReq.
		mWxApi.registerApp("YOUR_WX_APP_ID");
	}
	
	public void shareToQQ(View v){
		
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		setBundleContent(params);
		// QQ takes the image as a single string path, while shareToQQZone passes it as a
		// one-element list.
		params.putString("imageUrl", mShareImgPath);
		
		String appName = getResources().getString(R.string.app_name);
		params.putString("appName", appName);
		mTencent.shareToQQ(OpenShareActivity.this, params,
				new QQUiListener(OpenShareActivity.this){
			@Override
			public void onComplete(Object arg0) {
				// Only the "bwh" type reports the share back, sending the stock code and the
				// channel name "qq".
				if("bwh".equals(mShareType)){
					// 分享百味汗要给服务器返回
					new QQShareTask(OpenShareActivity.this).execute(mShareStkCode, "qq");
				}
			}
		});
		
	}
	
	public void shareToQQZone(View v){
		
		Bundle params = new Bundle();
		params.putInt("req_type", 1);
		setBundleContent(params);

		ArrayList<String> images = new ArrayList<String>();
		images.add(mShareImgPath);
		// Qzone expects "imageUrl" as a string list rather than a single string.
		params.putStringArrayList("imageUrl", images);
		
		mTencent.shareToQzone(OpenShareActivity.this,params, 
				new QQUiListener(OpenShareActivity.this){
			@Override
			public void onComplete(Object arg0) {
				if("bwh".equals(mShareType)){
					// 分享百味汗要给服务器返回
					new QQShareTask(OpenShareActivity.this).execute(mShareStkCode, "qqzone");
				}
			}
			
		});
	}
	
	/**
	 * 设置QQ分享的文字
	 * 
	 * @param params
	 */
	private void setBundleContent(Bundle params) {
		// The formatted date is appended to both kinds of title.
		String today = DateUtil.formatLongDate();

		if ("bwh".equals(mShareType)) {
			// substring(2) drops the first two characters of the code for the title, e.g. name
			// "ABC" and code "sh600000" give "ABC-600000", while the link keeps the full code.
			String shareString = mShareStkName + "-"+ mShareStkCode.substring(2);
			params.putString("title", shareString + " " + today);
			String shareLinkString = "http://www.stock-app.example/m/stocks/" + mShareStkCode + ".html";
			params.putString("targetUrl", shareLinkString);
		} else {
			String shareTitle = getResources().getString(R.string.lbl_share_income_title);
			params.putString("title", shareTitle + " " + today);
			params.putString("targetUrl", "http://www.stock-app.example");
		}

		// The summary is the same for both share types.
		params.putString("summary", getResources().getString(R.string.lbl_share_summary));
	}
	
	public void shareToWX(View v){
		shareToWXByType(false);
	}
	
	public void shareToWXCircle(View v){
		// Moments needs a WeChat API level at or above TIMELINE_SUPPORTED_VERSION; otherwise a
		// toast is shown and the sheet stays open.
		if (mWxApi.getWXAppSupportAPI() < TIMELINE_SUPPORTED_VERSION) {  
			ToastUtil.show(this, R.string.lbl_bad_wx_version);  
        } else { 
        	shareToWXByType(true);
        } 
	}
	
	private void shareToWXByType(boolean isWXCircle) {
		String path = mShareImgPath;
		File file = new File(path);
		// If the file is missing, nothing is sent and the activity stays open.
		if (file.exists()) {
			WXImageObject imgObj = new WXImageObject();
			imgObj.setImagePath(path);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;
			
			Bitmap bmp = BitmapFactory.decodeFile(path);
			// The bitmap is scaled to exactly 150x150 whatever its aspect ratio, and the full
			// bitmap is recycled because the image itself travels by path.
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			bmp.recycle();
			// 压缩图片,分析是在手机内存里拿了一份缩略图
			msg.thumbData = BitmapUtil.convertBitmap2Bytes(thumbBmp);	

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The "img" prefix plus the current millis gives each request a distinct transaction
			// string.
			req.transaction = buildTransaction("img");
			req.message = msg;
			// The scene alone decides between Moments and a chat.
			if (isWXCircle) {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
			} else {
				req.scene = SendMessageToWX.Req.WXSceneSession;
			}
			mWxApi.sendReq(req);
			// Closes right after handing the request to WeChat, without waiting for a result.
			this.finish();
		}
	}
	
	public void onClickEvent(View v){
		switch (v.getId()) {
		case R.id.open_share_qq:
			shareToQQ(v);
			break;
		case R.id.open_share_qqzone:
			shareToQQZone(v);
			break;
		case R.id.open_share_wx:
			shareToWX(v);
			break;
		case R.id.open_share_wxcircle:
			shareToWXCircle(v);
			break;
		// The background bar main_share_bar lands here and dismisses the sheet.
		default:
			finish();
			break;
		}
	}
	
	/** 支持分享到朋友圈的最低微信版本 **/
	static final int TIMELINE_SUPPORTED_VERSION = 0x21020001;// 553779201
	private String buildTransaction(final String type) {
		// A null type yields the bare timestamp; otherwise the type is prefixed, e.g. "img" +
		// millis.
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	private void initView(){
		
		// Re-read on every resume, so the fields are set before any share click.
		mShareType = getIntent().getStringExtra("shareType");
		mShareImgPath = getIntent().getStringExtra("filePath");

		mShareStkCode = getIntent().getStringExtra("stkCode");
		mShareStkName = getIntent().getStringExtra("stkName");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		initView();
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
}
