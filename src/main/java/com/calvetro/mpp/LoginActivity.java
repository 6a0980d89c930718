/*
 * Shows a login form for Twitter or Delicious, picked by the "action" extra and prefilled with the
 * stored user name. A click on the login button copies the form into mUser and mPassword and
 * starts a server check on a new thread. The result comes back through onFinishedProgress, which
 * posts onVerifyFinished through mHandler. On success that method saves the values captured at
 * click time, so the fields must not change between the click and the result.
 */
package com.calvetro.mpp;

import java.net.HttpURLConnection;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.ShareItem;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppDelicious;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.server.MppTwitter;

/**
 * Twitter or Delicious credentials (int extra "action", ShareItem.TwitterAction or
 * DeliciousAction): checked with the server, then kept in AppSettings; RESULT_OK on success.
 */
public class LoginActivity extends BaseActivity
{
	private static final String TAG = "LoginActivity";

	/**
	 * Replaced in onCreate; any action value other than DeliciousAction is handled as Twitter.
	 */
	private int mAction = ShareItem.TwitterAction;
	private String mUser = "";
	private String mPassword = "";

	private final View.OnClickListener mOnClickLogin = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Only the user name is trimmed, so spaces inside or around the password are kept and
			// sent as typed.
			mUser = ((EditText)findViewById(R.id.username)).getText().toString().trim();
			mPassword = ((EditText)findViewById(R.id.password)).getText().toString();
			MppServerBase ps;
			if (mAction == ShareItem.DeliciousAction)
				ps = new MppDelicious(LoginActivity.this, mUser, mPassword);
			else
				ps = new MppTwitter(LoginActivity.this, true, mUser, mPassword);
			// The network check runs off the click thread and reports back through
			// onFinishedProgress.
			new Thread(ps).start();
		}
	};

	public LoginActivity()
	{
		super();
		setActivityLayoutId(R.layout.user_login);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// With no "action" extra this falls back to TwitterAction, so the Twitter title and stored
		// Twitter user are shown.
		mAction = getIntent().getIntExtra("action", ShareItem.TwitterAction);
		String user;
		String service;
		if (mAction == ShareItem.DeliciousAction)
		{
			user = AppSettings.getInstance().getDUser();
			service = "Delicious";
		}
		else
		{
			user = AppSettings.getInstance().getTwitterUser();
			service = "Twitter";
		}
		((TextView)findViewById(R.id.login_title)).setText(getString(R.string.login_title, service));
		((EditText)findViewById(R.id.username)).setText(user);
		findViewById(R.id.login_btn).setOnClickListener(mOnClickLogin);
		// Stored credentials are shown read-only until the menu's edit item is chosen.
		setEditing(user.length() == 0);
	}

	/**
	 * The user name, password and login button are always switched together, so a read-only form
	 * cannot be submitted.
	 */
	private void setEditing(boolean editing)
	{
		findViewById(R.id.username).setEnabled(editing);
		findViewById(R.id.password).setEnabled(editing);
		findViewById(R.id.login_btn).setEnabled(editing);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.sharelogin_options_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.edit_login)
		{
			setEditing(true);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onFinishedProgress(final MppServerBase ps, final int completionCode)
	{
		super.onFinishedProgress(ps, completionCode);
		// The completion is handed to mHandler instead of being handled on the reporting thread,
		// since the result path shows a Toast and finishes the activity.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				onVerifyFinished(ps, completionCode);
			}
		});
	}

	private void onVerifyFinished(MppServerBase ps, int completionCode)
	{
		// Either condition counts as failure. For example, a 401 with no error flag still fails.
		if (ps.isResponeError() || completionCode != HttpURLConnection.HTTP_OK)
		{
			Diagnostics.w(TAG, "Verify failed: " + completionCode);
			String error = ps.getResponeString();
			// When the server gave no text, the generic auth_error string is shown instead.
			Toast.makeText(this, error.length() > 0 ? error : getString(R.string.auth_error), Toast.LENGTH_LONG).show();
		}
		else
		{
			AppSettings settings = AppSettings.getInstance();
			if (mAction == ShareItem.DeliciousAction)
			{
				settings.setDUser(mUser);
				settings.setDPassword(mPassword);
			}
			else
			{
				// For Twitter only the user name is stored; the password is not kept here.
				settings.setTwitterUser(mUser);
			}
			// The result is set before finish() so the caller receives RESULT_OK.
			setResult(RESULT_OK);
			finish();
		}
	}
}
