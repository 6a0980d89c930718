/*
 * Signs in to Facebook through a WebView. onCreate shows the progress layout and starts the key
 * call on its own thread. onFinishedProgress, reposted through mHandler, then either closes with a
 * message or swaps in the sign-in layout and loads the returned page. From then on the addresses
 * the WebView opens pass through checkSession, which stores the session and finishes with
 * RESULT_OK once one appears.
 */
package com.calvetro.mpp;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppFacebook;
import com.calvetro.mpp.server.MppServerBase;

/**
 * Facebook sign-in without the SDK: the server's key call gives the sign-in page, which the
 * WebView shows until it reaches an address carrying the "session" parameter; that session is
 * kept through AppSettings.setFBSession and RESULT_OK returned.
 */
public class FBLoginActivity extends BaseActivity
{
	private static final String TAG = "FBLoginActivity";
	private static final String SESSION = "session";

	/**
	 * Both hooks check for a session: returning true from shouldOverrideUrlLoading stops that
	 * load, and onPageStarted also catches loads that never pass through it, such as the first
	 * loadUrl.
	 */
	private final WebViewClient mWebClient = new WebViewClient()
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			return checkSession(url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			if (!checkSession(url))
			{
				// The progress bar appears only for a page that will actually load; onPageFinished
				// hides it again.
				findViewById(R.id.progress_bar).setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			findViewById(R.id.progress_bar).setVisibility(View.GONE);
		}
	};

	public FBLoginActivity()
	{
		super();
		setActivityLayoutId(R.layout.fb_login);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		WebView web = (WebView)findViewById(R.id.web_view);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(mWebClient);
		findViewById(R.id.login_layout).setVisibility(View.GONE);
		findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);

		new Thread(new MppFacebook(this, 0, 1, "", "", "", "")).start();
	}

	/**
	 * Keeps the session and closes when the address carries one; returns true then.
	 */
	private boolean checkSession(String url)
	{
		String session = Uri.parse(url).getQueryParameter(SESSION);
		// An empty value counts as no session, so an address ending in session= keeps loading.
		if (session != null && session.length() > 0)
		{
			Diagnostics.d(TAG, "Facebook session received");
			AppSettings.getInstance().setFBSession(session);
			Toast.makeText(this, R.string.fb_connect_success, Toast.LENGTH_SHORT).show();
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return false;
	}

	@Override
	public void onFinishedProgress(final MppServerBase ps, final int completionCode)
	{
		super.onFinishedProgress(ps, completionCode);
		mHandler.post(new Runnable()
		{
			public void run()
			{
				String url = ((MppFacebook)ps).getFBUrl();
				// A failed call, or one without a page address, closes the screen without setting
				// a result. It shows the server's message or, when that is empty, a generic
				// failure text.
				if (ps.isResponeError() || url == null || url.length() == 0)
				{
					Diagnostics.w(TAG, "No sign-in page: " + completionCode);
					String error = ps.getResponeString();
					Toast.makeText(FBLoginActivity.this, error.length() > 0 ? error : getString(R.string.share_facebook_failed),
							Toast.LENGTH_LONG).show();
					finish();
				}
				else
				{
					findViewById(R.id.progress_layout).setVisibility(View.GONE);
					findViewById(R.id.login_layout).setVisibility(View.VISIBLE);
					((WebView)findViewById(R.id.web_view)).loadUrl(url);
				}
			}
		});
	}
}
