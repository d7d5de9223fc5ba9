/*
 * Shows a web page under a title bar: the titleResId extra must be a string resource id written in
 * decimal, and the url extra is loaded into the injected WebView.
 */
package com.alteto.jiucai;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alteto.jiucai.widget.BackOnClickListener;
import com.alteto.jiucai.widget.BaseActivity;
import com.alteto.jiucai.widget.TitleView;

import net.tsz.afinal.annotation.view.ViewInject;

/**
 * 协议、规则等网页
 * 
 * extras: titleResId 标题的字符串资源id(数字写成的字符串), url 网页地址
 */
public class AgreementActivity extends BaseActivity {

	@ViewInject(id = R.id.webView1)
	WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_agreement);

		TitleView titleView = (TitleView) findViewById(R.id.titleView1);
		// Integer.parseInt throws if titleResId is missing or not a decimal number.
		titleView.setTitleText(Integer.parseInt(getIntent().getStringExtra("titleResId")));
		titleView.setBackOnClickListener(new BackOnClickListener(this));

		// A plain WebViewClient keeps followed links inside this WebView instead of handing them
		// to an external browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
