package com.hp.android.tanggang.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;
import com.hp.android.tanggang.net.HttpUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 快钱支付页: loads extra "url" in a WebView. Reaching the return/notify page (pageUrl / bgUrl of
 * the pay url, or any page of our own server), back or close ends it: a "PAYEND" broadcast tells
 * PaymentSelectActivity to query the order status.
 */
public class Bill99ViewActivity extends BaseActivity {
	private WebView webView;
	private String pageUrl, bgUrl;
	private boolean ended = false;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bill99_view);

		String url = getIntent().getStringExtra("url");
		if (url == null) {
			url = "";
		}
		Uri uri = Uri.parse(url);
		if (uri.isHierarchical()) {
			pageUrl = uri.getQueryParameter("pageUrl");
			bgUrl = uri.getQueryParameter("bgUrl");
		}

		View.OnClickListener end = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				payEnd();
			}
		};
		findViewById(R.id.back_arrow).setOnClickListener(end);
		findViewById(R.id.close_btn).setOnClickListener(end);

		webView = (WebView) findViewById(R.id.webview);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (isEndUrl(url)) {
					payEnd();
					return true;
				}
				return false;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (isEndUrl(url)) {
					payEnd();
					return;
				}
				super.onPageStarted(view, url, favicon);
			}
		});
		webView.loadUrl(url);
	}

	private boolean isEndUrl(String url) {
		if (url == null) {
			return false;
		}
		return (!StringUtils.isEmpty(pageUrl) && url.startsWith(pageUrl))
				|| (!StringUtils.isEmpty(bgUrl) && url.startsWith(bgUrl))
				|| url.startsWith(HttpUtil.SERVER);
	}

	private void payEnd() {
		sendPayEnd();
		finish();
	}

	/** Broadcasts "PAYEND" once. */
	private void sendPayEnd() {
		if (!ended) {
			ended = true;
			Intent i = new Intent("PAYEND");
			i.setPackage(getPackageName());
			sendBroadcast(i);
		}
	}

	@Override
	public void onBackPressed() {
		payEnd();
	}

	@Override
	protected void onDestroy() {
		// The pay screen waits behind this page with its progress shown, so any way out ends the
		// payment.
		if (isFinishing()) {
			sendPayEnd();
		}
		if (webView != null) {
			webView.stopLoading();
			webView.destroy();
		}
		super.onDestroy();
	}
}
