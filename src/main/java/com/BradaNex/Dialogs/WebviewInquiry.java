/*
 * Shows a dialog that loads a web page above two buttons, whose captions come from the
 * constructor, and reports the user's yes or no choice. onCreate builds the view: it sets the
 * captions and configures the WebView. That setup gives pinch zoom without on-screen controls and
 * a fit-to-width overview, and it does not save form data. It then loads the URL. Each button
 * passes true or false to the optional OnResultListener and then dismisses the dialog.
 */
package com.BradaNex.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.BradaNex.Radar.Full.R;

public class WebviewInquiry extends Dialog{
	private String mLogTag = WebviewInquiry.class.getSimpleName();
	private Context mContext;
	private WebView mWebView;
	private String mUrl;
	private final String mYesButton;
	private final String mNoButton;
	public WebviewInquiry(Context context, String url, String yesbutton, String nobutton) {
	     super(context);
	     mContext = context;
	     mUrl = url;
	     mYesButton = yesbutton;
	     mNoButton = nobutton;
	}
	
	Button b_ok;
	Button b_cancel;

	
	/**
	 * Set through setOnResultListener and read only when a button is tapped, so it can be set at
	 * any time before then.
	 */
	private OnResultListener mResultListener;

	public interface OnResultListener
	{
		public void returnResult(boolean result);
	}
	
	public void setOnResultListener( OnResultListener orl)
	{
		mResultListener = orl;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before setContentView, because window features can only be requested before
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE );
		
		setContentView(R.layout.webviewinquiry);
		
		b_ok = (Button) findViewById(R.id.webviewinquiry_ok);
		b_ok.setText(mYesButton);
		b_cancel = (Button) findViewById(R.id.webviewinquiry_cancel);
		b_cancel.setText(mNoButton);
		mWebView = (WebView) findViewById(R.id.webviewinquiry_webview);
		
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setSaveFormData(false);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDisplayZoomControls(false);
		webSettings.setLoadWithOverviewMode(true);
		
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		mWebView.setLongClickable(true);
		
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing the
		// URL to another app.
		mWebView.setWebViewClient(new WebViewClient());
		mWebView.loadUrl(mUrl);
		Log.d(mLogTag, "Load URL " + mUrl);
		b_ok.setOnClickListener( new View.OnClickListener() {
			public void onClick (View v)
			{
				// The listener is optional; with none set, the button still dismisses the dialog
				// without reporting anything.
				if(mResultListener != null)
					mResultListener.returnResult(true);
				WebviewInquiry.this.dismiss();

			}// End onClick
		});// End b_ok.setOnclickListener
		

		b_cancel.setOnClickListener( new View.OnClickListener() {
			public void onClick (View v)
			{
				if(mResultListener != null)
					mResultListener.returnResult(false);
				WebviewInquiry.this.dismiss();

			}// End onClick
		});// End b_cancel.setOnclickListener
	}// End onCreate
	
}// End Class
