package com.calvetro.mpp;

import java.net.HttpURLConnection;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.EventLog;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppAuth;
import com.calvetro.mpp.server.MppServerBase;

/**
 * Subscriber login for paid stories. A successful sign-in returns RESULT_OK, so the story viewer
 * asks for the full story again.
 */
public class AuthActivity extends BaseActivity
{
	private static final String TAG = "AuthActivity";

	private String mUser = "";
	private String mPassword = "";

	private final View.OnClickListener mOnClickDone = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			mUser = ((EditText)findViewById(R.id.username)).getText().toString().trim();
			mPassword = ((EditText)findViewById(R.id.password)).getText().toString();
			new Thread(new MppAuth(AuthActivity.this, mUser, mPassword)).start();
		}
	};

	private final View.OnClickListener mOnClickLink = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			String url = v.getId() == R.id.forgot_password ? Configuration.userRegistrationLostPasswordURL()
					: Configuration.userRegistrationSubscribeURL();
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	};

	public AuthActivity()
	{
		super();
		setActivityLayoutId(R.layout.auth_layout);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		((EditText)findViewById(R.id.username)).setText(AppSettings.getInstance().getAuthUser());
		findViewById(R.id.btn_done).setOnClickListener(mOnClickDone);

		boolean lostPassword = Configuration.userRegistrationEnableLostPassword()
				&& Configuration.userRegistrationLostPasswordURL().length() > 0;
		boolean subscribe = Configuration.userRegistrationSubscribeURL().length() > 0;
		setLink(R.id.forgot_password, lostPassword);
		setLink(R.id.subscribe, subscribe);
		// A trial is taken out on the subscription page.
		setLink(R.id.try_layout, subscribe && Configuration.userRegistrationEnableTrials());
	}

	private void setLink(int id, boolean enabled)
	{
		View v = findViewById(id);
		v.setVisibility(enabled ? View.VISIBLE : View.GONE);
		v.setOnClickListener(mOnClickLink);
	}

	@Override
	public void onFinishedProgress(final MppServerBase ps, final int completionCode)
	{
		super.onFinishedProgress(ps, completionCode);
		mHandler.post(new Runnable()
		{
			public void run()
			{
				onAuthFinished(ps, completionCode);
			}
		});
	}

	private void onAuthFinished(MppServerBase ps, int completionCode)
	{
		if (ps.isResponeError() || completionCode != HttpURLConnection.HTTP_OK || ps.getResponeString().length() == 0)
		{
			Diagnostics.w(TAG, "Sign-in failed: " + completionCode);
			AppSettings.getInstance().setUserAuthorized("0");
			String error = ps.getResponeString();
			Toast.makeText(this, error.length() > 0 ? error : getString(R.string.auth_error), Toast.LENGTH_LONG).show();
		}
		else
		{
			AppSettings settings = AppSettings.getInstance();
			settings.setAuthUser(mUser);
			settings.setAuthPassword(mPassword);
			settings.setAuthToken(ps.getResponeString());
			settings.setUserAuthorized("1");
			EventLog.trackEvent("authenticated");
			Toast.makeText(this, R.string.auth_login_success, Toast.LENGTH_LONG).show();
			setResult(RESULT_OK);
			finish();
		}
	}
}
