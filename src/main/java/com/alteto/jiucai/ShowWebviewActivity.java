/*
 * Shows a web page from the "rssUrl" extra in a WebView, with the "title" extra in the header, a
 * loading dialog and a window progress bar. Each page start opens the dialog and arms a ten-second
 * Timer. If the progress reported by the chrome client has not reached 100 by then, mStopRunnable
 * is posted to the main thread to stop loading and close the dialog. Header buttons go back, open
 * the stock search screen, or pass the title and URL to ShareStockInfoActivity.
 */
package com.alteto.jiucai;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alteto.jiucai.util.TeslaUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class ShowWebviewActivity extends Activity implements View.OnClickListener {
	private WebView webView;

	private ImageView btnBack;
	private ImageView btnSearch;
	private ImageView btnShare;
	private TextView txtTitle;
	private Dialog mProgressDialog;

	private static final int DURATION = 10 * 1000; // 10秒

	private String infoTitleString;
	private String infoUrlString;
	/**
	 * Written by the chrome client on the UI thread and read by the Timer thread, hence volatile.
	 */
	private volatile int mProgress;
	/**
	 * Holds the timer of the latest page load, so that a new load or onDestroy can cancel it.
	 */
	private Timer mTimer;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to be requested before setContentView, or the window rejects the feature.
		getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.activity_webview_detail);
		webView = (WebView) findViewById(R.id.webview);
		btnBack = (ImageView) findViewById(R.id.imageButton_back);
		btnSearch = (ImageView) findViewById(R.id.imageButton_search);
		txtTitle = (TextView) findViewById(R.id.txt_web_title);
		btnShare = (ImageView) findViewById(R.id.imageshare);

		btnBack.setOnClickListener(this);
		btnSearch.setOnClickListener(this);
		btnShare.setOnClickListener(this);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// Activity和Webview根据加载程度决定进度条的进度大小
				// 当加载到100%的时候，进度条自动消失。
				mProgress = progress;
				// WebView reports 0 to 100, while the window progress bar runs 0 to 10000, so the
				// value is scaled by 100; for example, 45 percent becomes 4500.
				ShowWebviewActivity.this.setProgress(progress * 100);
			}
		});

		mProgressDialog = TeslaUtil.createLoadingDialog(ShowWebviewActivity.this);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every link in this same WebView instead of handing it to another app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				mProgressDialog.show();

				// 加载超时后停止加载，新的加载取消上一个的计时
				final Handler handler = new Handler();
				if (mTimer != null) {
					mTimer.cancel();
				}
				// The local copy lets the task cancel its own timer even after mTimer has been
				// replaced by a later load.
				final Timer timer = mTimer = new Timer();
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						// If loading reaches 100 before ten seconds pass, the task ends without
						// action; that timer is then cancelled only by the next load or by
						// onDestroy.
						if (mProgress < 100) {
							Log.v("", "加载Rss超时(10秒)");
							handler.post(mStopRunnable);
							timer.cancel();
							timer.purge();
						}
					}
				};
				timer.schedule(task, DURATION);

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				mProgressDialog.dismiss();
			}

		});

		// 接收String.
		Intent intent = getIntent();
		if (intent != null) {
			infoTitleString = intent.getStringExtra("title");
			infoUrlString = intent.getStringExtra("rssUrl");
			// The page starts loading before the title is set; both values come from the same
			// intent.
			webView.loadUrl(infoUrlString);
			txtTitle.setText(infoTitleString);
		}
	}

	/**
	 * 停止加载
	 */
	private Runnable mStopRunnable = new Runnable() {
		public void run() {
			if (webView != null) {
				webView.stopLoading();
			}
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButton_back:
			clickBack();
			break;
		case R.id.imageButton_search: {
			Intent intent = new Intent();
			intent.setClass(ShowWebviewActivity.this, SearchStock.class);
			startActivity(intent);
			break;
		}
		case R.id.imageshare:
			TeslaUtil.gotoActivity(this, ShareStockInfoActivity.class, "rssTitle", infoTitleString, "rssUrl", infoUrlString);
			break;
		default:
			break;
		}
	}

	public void clickBack() {
		if (this != null && !isFinishing()) {
			finish();
		}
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

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

}
