/*
 * Offers four ways to share a post, chosen through onClickEvent: QQ, Qzone, WeChat chat and WeChat
 * Moments. The post's image path, id, title and summary are read from the launching intent in
 * onResume, while the QQ and WeChat clients are created once in onCreate. The QQ routes send the
 * image path with a title, link and summary, and record a share through VoteTask when QQ reports
 * completion. The WeChat routes send the image itself with a 150-pixel thumbnail and close the
 * screen right after sending. Tapping the surrounding bar closes the screen without sharing.
 */
package com.alteto.jiucai;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alteto.jiucai.adapter.QQUiListener;
import com.alteto.jiucai.task.VoteTask;
import com.alteto.jiucai.util.BitmapUtil;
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

public class TweetShareActivity extends BaseActivity {

    private IWXAPI mWxApi;

    String mShareImgPath;
    //tweet id
    String mTweetId;
    //tweet title
    String mTitle;
    //tweet summary
    String mSummary;

    Tencent mTencent;

    @ViewInject(id = R.id.main_share_bar,click = "onClickEvent")
    RelativeLayout mainShareBar;
    @ViewInject(id = R.id.open_share_qq,click = "onClickEvent")
    LinearLayout openShareQQ;
    @ViewInject(id = R.id.open_share_qqzone,click = "onClickEvent")
    LinearLayout openShareQQZone;
    @ViewInject(id = R.id.open_share_wx,click = "onClickEvent")
    LinearLayout openShareWX;
    @ViewInject(id = R.id.open_share_wxcircle,click = "onClickEvent")
    LinearLayout openWXCircle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_open_share);

        // Stretches the window to full size so the share bar can cover the whole screen.
        this.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        mTencent = Tencent.createInstance("YOUR_QQ_APP_ID", this);
        // 微信初始化
        mWxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        // 将应用的appId注册到微信
        mWxApi.registerApp("YOUR_WX_APP_ID");
    }

    public void shareToQQ(View v) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        setBundleContent(params);
        params.putString("imageUrl", mShareImgPath);
        params.putString("appName", this.getResources().getString(R.string.app_name));
        mTencent.shareToQQ(this, params, new QQUiListener(this) {
            @Override
            public void onComplete(Object response) {
                // Records the share only when QQ calls onComplete.
                new VoteTask(TweetShareActivity.this, mTweetId, "Tweet", "1", "share", null) .execute();
            }
        });
    }

    public void shareToQQZone(View v) {
        final Bundle params = new Bundle();
        params.putInt("req_type", 1);
        setBundleContent(params);
        ArrayList<String> images = new ArrayList<String>();
        images.add(mShareImgPath);
        // Qzone takes a list of image paths under the same key where QQ takes a single string.
        params.putStringArrayList("imageUrl", images);
        mTencent.shareToQzone(this, params, new QQUiListener(this) {
            @Override
            public void onComplete(Object response) {
                new VoteTask(TweetShareActivity.this, mTweetId, "Tweet", "1", "share", null) .execute();
            }
        });
    }

    private void setBundleContent(final Bundle params) {
        params.putString("title", mTitle);
        // 点击后的跳转页面
        String shareLinkString = "http://www.app-server.example";

        params.putString("targetUrl", shareLinkString);
        // String.valueOf turns a missing summary into the text null instead of throwing; the
        // summary is followed by a line break and a fixed closing line from resources.
        params.putString("summary", new StringBuilder(String.valueOf(mSummary)).append("\r\n").append(this.getResources().getString(R.string.lbl_share_summary)).toString());
    }

    public void shareToWX(View v) {
        shareToWXByType(false);
    }

    public void shareToWXCircle(View v) {
        // Moments sharing needs a WeChat API level of at least TIMELINE_SUPPORTED_VERSION; older
        // clients only get a toast.
        if (mWxApi.getWXAppSupportAPI() < OpenShareActivity.TIMELINE_SUPPORTED_VERSION) {
            ToastUtil.show(this,R.string.lbl_bad_wx_version);
        } else {
            shareToWXByType(true);
        }
    }

    private void shareToWXByType(boolean isWXCircle) {
        // 本地图片路径
        String imagePath = this.mShareImgPath;

        File file = new File(imagePath);
        // If the image file is missing the method returns silently and the screen stays open.
        if (!file.exists()) {
            return;
        }
        // 初始化一个WXImageObject，并设置本地图片路径
        WXImageObject imgObj = new WXImageObject();
        imgObj.setImagePath(imagePath);

        WXMediaMessage msg = new WXMediaMessage();
        // 设置媒体(图片)对象
        msg.mediaObject = imgObj;

        // 读取预览图片，得到Bitmap
        Bitmap bmp = BitmapFactory.decodeFile(imagePath);
        // 按指定大小缩放剪切预览图片
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);

        // The thumbnail is forced to 150 by 150 whatever the aspect ratio; the original is
        // recycled only after the scaled copy has been made from it.
        bmp.recycle();
        // 设置缩略图
        msg.thumbData = BitmapUtil.convertBitmap2Bytes(thumbBmp);

        // 创建请求对象
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // transaction字段用于唯一标识一个请求
        req.transaction = buildTransaction("img");
        req.message = msg;
        if (isWXCircle) {
            // 发送给朋友圈
            req.scene = SendMessageToWX.Req.WXSceneTimeline;
        } else {
            // 发送给朋友
            req.scene = SendMessageToWX.Req.WXSceneSession;
        }
        // 发送请求
        mWxApi.sendReq(req);

        // The screen closes straight after sending, without waiting for WeChat's reply.
        finish();
    }

    public void onClickEvent(View v) {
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
            default:
                // Any other view wired to this handler, here the outer share bar, closes the
                // screen.
                finish();
                break;

        }
    }

    static final int THUMB_SIZE = 150;

    private String buildTransaction(final String type) {
        // Yields img followed by the current milliseconds, or just the milliseconds for a null
        // type, so requests made at different times get different ids.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    private void initView() {
        // Read on every resume, so the fields follow the current intent and are null when an extra
        // is absent.
        mShareImgPath = getIntent().getStringExtra("filePath");
        mTweetId = getIntent().getStringExtra("tweetId");
        mTitle = getIntent().getStringExtra("title");
        mSummary = getIntent().getStringExtra("summary");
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
