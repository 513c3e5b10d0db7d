/*
 * On start, creates a WebView that fills the screen, turns on pinch zoom without the on-screen
 * buttons, opens pages zoomed out to fit, and loads the URL passed in the starting intent.
 */
package com.BradaNex.Internet;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page named by the extra "com.BradaNex.Radar.webview.url" in a WebView that keeps
 * links inside itself. It returns no result.
 */
public class PYKL3WebView extends Activity {

	public static final String EXTRA_URL = "com.BradaNex.Radar.webview.url";
	private static final String mLogTag = PYKL3WebView.class.getSimpleName();
	private WebView mWebView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		setContentView(mWebView);

		WebSettings webSettings = mWebView.getSettings();
		// Form entries typed on these pages are not stored by the WebView.
		webSettings.setSaveFormData(false);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

		mWebView.setWebViewClient(new WebViewClient());
		String url = getIntent().getStringExtra(EXTRA_URL);
		Log.d(mLogTag, "Load URL " + url);
		// With no URL extra the view stays blank.
		if (url != null) mWebView.loadUrl(url);
	}
}
