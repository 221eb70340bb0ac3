package com.hp.android.tanggang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.hp.android.tanggang.activity.ExpressTrackViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J60: the tracking web page, started from its manifest entry with url and callback, closes when the page goes to the callback. */
@RunWith(RobolectricTestRunner.class)
public class J60ExpressTrackViewTest {
	static final String URL = "http://www.kuaidi.example/track?nu=1234567890";
	static final String CALLBACK = "http://www.kuaidi.example/done";

	@Test
	public void thePageLoadsAndClosesAtTheCallback() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExpressTrackViewActivity.class);
		intent.putExtra("url", URL);
		intent.putExtra("callback", CALLBACK);
		Activity track = App.start(intent);
		WebView web = (WebView) track.findViewById(R.id.webView1);
		assertEquals(URL, shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());

		// What the browser engine reports as the tracking page loads, then as it moves on to the callback address.
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, URL, null);
		client.onPageFinished(web, URL);
		assertFalse(track.isFinishing());
		client.onPageStarted(web, CALLBACK, null);
		assertTrue(track.isFinishing());
	}
}
