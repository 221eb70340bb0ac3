/*
 * Loads the "url" extra in a WebView with JavaScript enabled and shows the progress dialog while
 * pages load. The screen closes when navigation reaches the "callback" URL, when a page script
 * closes the window, or when the back arrow is tapped.
 */
package com.hp.android.tanggang.activity;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.hp.android.tanggang.BaseActivity;
import com.hp.android.tanggang.R;

import org.apache.commons.lang.StringUtils;

public class ExpressTrackViewActivity extends BaseActivity {

	private String url;
	private String callback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_express_trackview);

		url = getIntent().getExtras().getString("url");
		callback = getIntent().getExtras().getString("callback");
		
		initUI();
	}

	private void initUI() {
		ImageView backArrow = (ImageView) findViewById(R.id.back_arrow);
		backArrow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ExpressTrackViewActivity.this.finish();
			}
		});

		WebView webview = (WebView) findViewById(R.id.webView1);

		webview.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				Log.i("Web view Url", url);
				// 跳转到回调地址时关闭页面
				if (StringUtils.equals(callback, url)) {
					ExpressTrackViewActivity.this.finish();
				} else {
					if (pd != null && !pd.isShowing()) {
						pd.show();
					}
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedSslError(WebView view, @NonNull SslErrorHandler handler, SslError error) {
                // SSL errors cancel the load, so pages with certificate problems are never
                // displayed.
                handler.cancel();
            }
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Paired with the show in onPageStarted, so the dialog covers each page load.
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				super.onPageFinished(view, url);
			}
		});

		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onCloseWindow(WebView window) {
				Log.i("WebView", "Windows will be closed");
				ExpressTrackViewActivity.this.finish();
			}
		});

		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(url);

	}
}
