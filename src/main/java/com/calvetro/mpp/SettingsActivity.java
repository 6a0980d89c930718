/*
 * Builds the settings screen from the settings XML resource and, on every resume, removes the
 * categories that the current configuration turns off while wiring listeners and summaries onto
 * the ones that remain. Most list-style listeners find the chosen value's position in a pair of
 * parallel resource arrays, show the label at that position, and store the value in the app
 * settings or diagnostics. setSummaries also calls these listeners directly with the stored value
 * so each summary is filled before the user touches anything. Diagnostic actions start server
 * calls on background threads behind one shared indeterminate progress dialog. MyHandler receives
 * their completion callbacks and posts any dialog or toast change back to the UI thread.
 */
package com.calvetro.mpp;

import java.net.HttpURLConnection;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.calvetro.facebook.FacebookSDK;
import com.calvetro.mpp.common.CacheFileTool;
import com.calvetro.mpp.common.ISupportProgress;
import com.calvetro.mpp.common.ISupportSupercall;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Edition;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppAlerts;
import com.calvetro.mpp.server.MppCatalog;
import com.calvetro.mpp.server.MppNewUser;
import com.calvetro.mpp.server.MppPushRegistration;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppServerBase;
import com.calvetro.mpp.util.Utils;
import com.google.android.c2dm.C2DMessaging;

/**
 * The activity is itself the click listener for the Twitter and delicious entries, and
 * onPreferenceClick opens each entry's own intent with an extra chosen by its key.
 */
public class SettingsActivity extends PreferenceActivity implements
		OnPreferenceClickListener {

	/**
	 * Created lazily by showProgressDialog and then reused for every later diagnostic call, so
	 * each call overwrites its title and message.
	 */
	private ProgressDialog mProgressDialog = null;
	/**
	 * Assigned only in setSummaries, and only when the diagnostics category is kept; every server
	 * call started by the diagnostic actions reports back to it.
	 */
	private MyHandler mHandler = null;

	/**
	 * Sink for server-call completions; the calls run on their own threads, so every UI change
	 * here is posted through runOnUiThread rather than touched directly.
	 */
	private class MyHandler extends Handler implements ISupportProgress {

		public void onStartProgress(final MppServerBase Server) {
		}

		/**
		 * Branches on the call id carried by the server object; an id not listed leaves the dialog
		 * as it is.
		 */
		public void onFinishedProgress(final MppServerBase Server,
				final int Code) {

			final int CallId = Server.getCallId();
			switch (CallId) {
			// Call id 300 only closes the dialog, with no check of the response.
			case 300:
				runOnUiThread(new Runnable() {

					public void run() {
						dismissProgressDialog();
					}
				});
				break;
			case 305:
				// An error or an empty user name means account creation failed. The dialog stays
				// open with an error message instead of being dismissed.
				if (Server.isResponeError() || AppSettings.getInstance().getUser().equals("")) {
					// The account request failed
					runOnUiThread(new Runnable() {

						public void run() {
							mProgressDialog
									.setMessage("No user defined.  Account create failed.");
						}
					});
				} else {
					// Issue a get on the RSS root to get the folder hierarchy
					MppRSS newMpp = new MppRSS(mHandler, true);
					// Five-second connect timeout and three retries, matching the account request,
					// and the new call is handed mHandler so its completion also arrives in
					// onFinishedProgress.
					newMpp.setConnectTimeout(5000);
					newMpp.setRetryCount(3);
					Thread connectThread = new Thread(newMpp);
					connectThread.start();

					runOnUiThread(new Runnable() {

						public void run() {
							mProgressDialog
									.setMessage("Requesting folder hierarchy...");
						}
					});

				}
				break; // MppRSS drives the next event
			// Call id 304 toasts the status only for OK, client timeout or unavailable; any other
			// code shows no toast, but the dialog is dismissed in every case.
			case 304:

				runOnUiThread(new Runnable() {

					public void run() {
						// Read inside the runnable, so the code is taken when the UI thread runs
						// it.
						int code = Server.getResponseCode();
						if (code == HttpURLConnection.HTTP_OK) {
							Toast.makeText(SettingsActivity.this,
									"HttpURLConnection.HTTP_OK",
									Toast.LENGTH_SHORT).show();
						} else if (code == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
							Toast.makeText(SettingsActivity.this,
									"HttpURLConnection.HTTP_CLIENT_TIMEOUT",
									Toast.LENGTH_SHORT).show();
						} else if (code == HttpURLConnection.HTTP_UNAVAILABLE) {
							Toast.makeText(SettingsActivity.this,
									"HttpURLConnection.HTTP_UNAVAILABLE",
									Toast.LENGTH_SHORT).show();
						}
						dismissProgressDialog();
					}

				});
				break;
			}
		}

		public void onCommandCompleted(ISupportSupercall Caller) {
		}

		public void onCommandError(ISupportSupercall Caller) {
		}

		@Override
		public void onAccountError(MppServerBase server) {
		}
	}

	/**
	 * Stores both contexts in Configuration before inflating the preference XML; pruning and
	 * summaries are left to onResume, which always follows onCreate.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Configuration.setApplicationContext(getApplicationContext());
		Configuration.setActivityContext(this);

		addPreferencesFromResource(R.xml.settings);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set again on each resume so the activity context held in Configuration is this instance
		// whenever the screen is showing.
		Configuration.setApplicationContext(getApplicationContext());
		Configuration.setActivityContext(this);

		// Running setSummaries on every resume picks up values changed by screens launched from
		// here.
		setSummaries();
	}

	/**
	 * Checking the box opens the Facebook login dialog with request 9010, handled in
	 * onActivityResult; unchecking logs out at once and restores the login prompt summary.
	 * Returning true accepts the new checked state before any login result is known.
	 */
	OnPreferenceChangeListener onFacebookSdkListener = new OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {

			Context context = Configuration.getApplicationContext();
			Boolean loggingIn = (Boolean) newValue;
			if (loggingIn) {

				final Intent intent = new Intent(context, GenericDialog.class);
				intent.putExtra("ACTIVITYCONTROLLER",
						"com.calvetro.facebook.FacebookSimpleController");
				intent.putExtra("LAYOUT_ID", -1);
				SettingsActivity.this.startActivityForResult(intent, 9010);

			} else {

				FacebookSDK.logout();
				findPreference("fb_user_sdk").setSummary(R.string.share_fb_sdk_login);
			}
			return true;
		}
	};
	/**
	 * Enabling registers with C2DM under the configured sender id and, in single-feed mode, also
	 * adds all alerts. Disabling reads the current registration id before calling unregister,
	 * sends it to the server on a background thread, then unregisters locally.
	 */
	OnPreferenceChangeListener onAlertsEnabledlistener = new OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {

			Boolean enabled = (Boolean) newValue;
			if (enabled) {

				C2DMessaging.register(getBaseContext(),
						Configuration.pushSenderId());
				if (!Configuration.pushMultiFeed()) {
					MppAlerts.addAll();
				}
			} else {

				String registrationId = C2DMessaging
						.getRegistrationId(getBaseContext());
				new Thread(new MppPushRegistration(registrationId, true))
						.start();
				C2DMessaging.unregister(getBaseContext());
			}
			return true;

		}
	};
	/**
	 * Looks up newValue by exact string equality in the values array and shows the label at the
	 * same index; with no match the index stays 0, so the first label is shown. setSummaries
	 * passes Float.toString of the stored size, so a size of 14 arrives as "14.0" and matches only
	 * an entry spelled that way.
	 */
	OnPreferenceChangeListener onTextSizelistener = new OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference != null) {
				int ValuePosition = 0;
				int arrayValuesSize;

				CharSequence font_size[] = getResources().getTextArray(
						R.array.select_text_size);

				CharSequence font_size_values[] = getResources().getTextArray(
						R.array.select_text_size_values);

				arrayValuesSize = font_size_values.length;
				for (int j = 0; j < arrayValuesSize; j++) {
					if (font_size_values[j].equals(newValue)) {
						ValuePosition = j;
						break;
					}
				}

				preference.setSummary(font_size[ValuePosition]);
			}
			return true;
		}
	};
	/**
	 * Stores the parsed environment number first and only then reads the endpoint for the summary,
	 * so the summary reflects the setting just made.
	 */
	OnPreferenceChangeListener onEnvironmentListener = new OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference != null) {
				AppSettings.getInstance().setDiagnosticsEnvironment(
						Utils.ParseInteger((String) newValue));
				preference.setSummary(MppServerBase.getServerEndpoint());
			}
			return true;
		}
	};
	/**
	 * Works whether newValue is a Boolean or the String sent by setSummaries, because both are
	 * compared through toString; "true" stores "1", anything else stores "0".
	 */
	OnPreferenceChangeListener onDupItemsListener = new OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference != null) {

				preference.setSummary(""+newValue);

				if(newValue.toString().equals("true")){
					Configuration.SetProperty("dupitemenabled", "1");
				} else{
					Configuration.SetProperty("dupitemenabled", "0");
				}
			}
			return true;
		}
	};
	/**
	 * Same index lookup as the text-size listener, and the parsed value is applied to Diagnostics
	 * at once; an unmatched value still shows the first label.
	 */
	OnPreferenceChangeListener onLogLevelListener = new OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference != null) {
				int ValuePosition = 0;
				int arrayValuesSize;

				CharSequence loglevel[] = getResources().getTextArray(
						R.array.select_loglevel);
				CharSequence loglevel_values[] = getResources()
						.getTextArray(R.array.select_loglevel_values);

				arrayValuesSize = loglevel_values.length;
				for (int j = 0; j < arrayValuesSize; j++) {
					if (loglevel_values[j].equals(newValue)) {
						ValuePosition = j;
						break;
					}
				}
				int log = Utils.ParseInteger((String) newValue);
				Diagnostics.getInstance().setLogLevel(log);
				preference.setSummary(loglevel[ValuePosition]);
			}
			return true;
		}
	};
	/**
	 * Stores the raw value string and shows the label at its index; setSummaries sends the current
	 * layout as a decimal string, so layout 1 arrives as "1".
	 */
	OnPreferenceChangeListener onNavigatorLayoutListener = new OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference != null) {
				int ValuePosition = 0;
				int arrayValuesSize;

				CharSequence layout[] = getResources().getTextArray(
						R.array.select_navigator);
				CharSequence layout_values[] = getResources().getTextArray(
						R.array.select_navigator_values);
				arrayValuesSize = layout_values.length;
				for (int j = 0; j < arrayValuesSize; j++) {
					if (layout_values[j].equals(newValue)) {
						ValuePosition = j;
						break;
					}
				}
				AppSettings.getInstance().set_navigator_layout((String) newValue);
				preference.setSummary(layout[ValuePosition]);
			}
			return true;
		}
	};
	/**
	 * Same pattern as the navigator listener, for the item viewer layout.
	 */
	OnPreferenceChangeListener onItemviewerLayoutListener = new OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference != null) {
				int ValuePosition = 0;
				int arrayValuesSize;

				CharSequence layout[] = getResources().getTextArray(
						R.array.select_itemviewer);
				CharSequence layout_values[] = getResources().getTextArray(
						R.array.select_itemviewer_values);
				arrayValuesSize = layout_values.length;
				for (int j = 0; j < arrayValuesSize; j++) {
					if (layout_values[j].equals(newValue)) {
						ValuePosition = j;
						break;
					}
				}

				AppSettings.getInstance().set_itemsviewer_layout((String) newValue);
				preference.setSummary(layout[ValuePosition]);
			}
			return true;
		}
	};
	/**
	 * Same pattern as the navigator listener, for the story detail layout.
	 */
	OnPreferenceChangeListener onStorydetailLayoutListener = new OnPreferenceChangeListener() {

		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if (preference != null) {
				int ValuePosition = 0;
				int arrayValuesSize;

				CharSequence layout[] = getResources().getTextArray(
						R.array.select_storydetail);
				CharSequence layout_values[] = getResources().getTextArray(
						R.array.select_storydetail_values);
				arrayValuesSize = layout_values.length;
				for (int j = 0; j < arrayValuesSize; j++) {
					if (layout_values[j].equals(newValue)) {
						ValuePosition = j;
						break;
					}
				}

				AppSettings.getInstance().set_detailviewer_layout((String) newValue);
				preference.setSummary(layout[ValuePosition]);
			}
			return true;
		}
	};
	/**
	 * Shows the dialog first, then clears the user, password, root token, group tokens, bookmarks
	 * and the SD-card cache before starting MppNewUser, so the request runs with no stored
	 * credentials. Its completion reaches mHandler.onFinishedProgress.
	 */
	OnPreferenceClickListener onForceAccountClickListener = new OnPreferenceClickListener() {

		public boolean onPreferenceClick(Preference preference) {
			showProgressDialog("Force New Account",
					"Creating new user account.");

			// Reset all the credentials
			AppSettings.getInstance().setUser("");
			AppSettings.getInstance().setPassword("");
			AppSettings.getInstance().setRootToken("");
			GroupDataCache.getInstance().clearTokens();
			GroupDataCache.getInstance().clearBookmarks();

			CacheFileTool.clearSDcard();
			MppNewUser newUser = new MppNewUser(mHandler, false, true);
			newUser.setConnectTimeout(5000);
			newUser.setRetryCount(3);
			Thread ht = new Thread(newUser);
			ht.start();
			return true;
		}
	};
	/**
	 * Runs entirely on the UI thread with no server call: it clears the root token, marks every
	 * cached item stale so each is fetched again and its token checked, and clears the group
	 * tokens.
	 */
	OnPreferenceClickListener onResetTokensClickListener = new OnPreferenceClickListener() {

		public boolean onPreferenceClick(Preference preference) {

			Toast
					.makeText(
							SettingsActivity.this,
							"Root token reset, all feed tokens have been deleted and all folder timestamps have been reset",
							Toast.LENGTH_SHORT).show();
			AppSettings.getInstance().setRootToken("");

			// Mark each item for fetch (so it will check the token)
			ItemsDataCache.getInstance().markAllStale();

			GroupDataCache.getInstance().clearTokens();
			return true;
		}

	};
	OnPreferenceClickListener onPingServerClickListener = new Preference.OnPreferenceClickListener() {

		public boolean onPreferenceClick(Preference preference) {
			// Launch an async fetch of the catalog to test this user
			showProgressDialog("Ping Server", "Verifying connection to server...");

			// No timeout or retry count is set here, unlike the account request, and the
			// completion reaches mHandler.
			MppCatalog newMpp = new MppCatalog(mHandler, false);
			Thread ht = new Thread(newMpp);
			ht.start();
			return true;
		}
	};

	/**
	 * Each category is looked up by key and skipped when absent, then either removed because its
	 * feature is off or configured. Inside a kept category most child entries are used without a
	 * null check, so the XML must define them. Calling a listener directly with the stored value
	 * writes that same value back and sets the summary.
	 */
	public void setSummaries() {
		PreferenceScreen mainScreen = getPreferenceScreen();

		PreferenceCategory diagnosticsCategory = (PreferenceCategory) findPreference("diagnostics");

		if (diagnosticsCategory != null) {
			// With diagnostics off the whole category goes and mHandler is never created.
			if (Diagnostics.getInstance().isEnabled() == false) {
				mainScreen.removePreference(diagnosticsCategory);
			} else {
				Preference dupSettings = findPreference("dupitems");
				dupSettings.setOnPreferenceChangeListener(onDupItemsListener);
				dupSettings.setDefaultValue(Configuration.dupItemsEnabled());
				// Sent as a String so the listener's toString check sees "true" or "false".
				onDupItemsListener.onPreferenceChange(dupSettings, Boolean.toString(Configuration.dupItemsEnabled()));

				Preference envSettings = findPreference("environment");
				envSettings.setOnPreferenceChangeListener(onEnvironmentListener);
				onEnvironmentListener.onPreferenceChange(envSettings, Integer
						.toString(AppSettings.getInstance()
								.getDiagnosticsEnvironment()));

				Preference lvlSettings = findPreference("loglevel");
				lvlSettings.setOnPreferenceChangeListener(onLogLevelListener);
				onLogLevelListener.onPreferenceChange(lvlSettings, Integer
						.toString(Diagnostics.getInstance().getLogLevel()));

				Preference forceSettings = findPreference("forcenewacct");
				forceSettings
						.setOnPreferenceClickListener(onForceAccountClickListener);

				Preference resetSettings = findPreference("resettokens");
				resetSettings
						.setOnPreferenceClickListener(onResetTokensClickListener);

				Preference pingSettings = findPreference("ping");
				pingSettings
						.setOnPreferenceClickListener(onPingServerClickListener);

				Preference navigatorSettings = findPreference("navlayout");
				navigatorSettings.setOnPreferenceChangeListener(onNavigatorLayoutListener);
				onNavigatorLayoutListener.onPreferenceChange(navigatorSettings, Integer
						.toString(AppSettings.getInstance().navigator_layout()));

				Preference itemviewerSettings = findPreference("itemviewerlayout");
				itemviewerSettings.setOnPreferenceChangeListener(onItemviewerLayoutListener);
				onItemviewerLayoutListener.onPreferenceChange(itemviewerSettings, Integer
						.toString(AppSettings.getInstance().itemsviewer_layout()));

				Preference storydetailSettings = findPreference("storydetaillayout");
				storydetailSettings.setOnPreferenceChangeListener(onStorydetailLayoutListener);
				onStorydetailLayoutListener.onPreferenceChange(storydetailSettings, Integer
						.toString(AppSettings.getInstance().detailviewer_layout()));

				// Created after the diagnostic listeners are attached and again on each resume; a
				// server call started earlier keeps the handler it was given, which still updates
				// this activity's current dialog field.
				mHandler = new MyHandler();
			}
		}

		PreferenceCategory editionCategory = (PreferenceCategory) findPreference("edition");

		if (editionCategory != null) {
			if (!Configuration.supportsEditions()) {
				mainScreen.removePreference(editionCategory);
			} else {
				Preference settings = findPreference("sel_edition");
				Edition selected = Configuration.getCurrentEdition();
				// With no current edition, the summary from the XML stays.
				if (selected != null)
					settings.setSummary(selected.Label);
			}
		}

		PreferenceCategory subscriptionCategory = (PreferenceCategory) findPreference("subscription");

		// Removed only when the category exists and registration in settings is disabled.
		if (subscriptionCategory != null
				&& !Configuration.userRegistrationEnabledInSettings()) {
			mainScreen.removePreference(subscriptionCategory);
		}

		PreferenceCategory alertsCategory = (PreferenceCategory) findPreference("alerts");

		if (alertsCategory != null) {
			if (!Configuration.pushEnabled()) {
				mainScreen.removePreference(alertsCategory);
			} else {
				Preference alertsEnabled = findPreference("push.enabled");
				if (alertsEnabled != null)
					alertsEnabled
							.setOnPreferenceChangeListener(onAlertsEnabledlistener);

				// In single-feed mode the per-feed alert management entry is hidden, and enabling
				// alerts adds all alerts instead.
				if (!Configuration.pushMultiFeed()) {
					Preference manageAlerts = findPreference("manage_alerts");
					if (manageAlerts != null)
						alertsCategory.removePreference(manageAlerts);
				}
			}
		}

		PreferenceCategory favsCategory = (PreferenceCategory) findPreference("favs");

		if (favsCategory != null && !AppSettings.getInstance().getIsBrowseable()) {
			mainScreen.removePreference(favsCategory);
		}

		PreferenceCategory textCategory = (PreferenceCategory) findPreference("text");

		if (textCategory != null) {

			// When the detail viewer layout is 2, the text-size settings are dropped entirely.
			if (AppSettings.getInstance().detailviewer_layout() == 2) {
				mainScreen.removePreference(textCategory);
			} else {
				Preference font_size_op = textCategory
						.findPreference("text_size");

				// The summary is filled before the listener is attached, so this first call only
				// sets the summary.
				onTextSizelistener.onPreferenceChange(font_size_op,
						Float.toString(AppSettings.getInstance().getTextSize()));
				font_size_op
						.setOnPreferenceChangeListener(onTextSizelistener);
			}
		}

		if (!Configuration.dataSettingsEnabled()) {
			PreferenceCategory dataCategory = (PreferenceCategory) findPreference("data");
			if (dataCategory != null) {
				mainScreen.removePreference(dataCategory);
			}
		}

		PreferenceCategory shareSettingsCategory = (PreferenceCategory) findPreference("share_settings");

		// The share category is removed only when all three services are off; otherwise each
		// service's entry is kept or removed by its own flag.
		if (!Configuration.twitterEnabled()
				&& !Configuration.faceBookEnabled()
				&& !Configuration.deliciousEnabled()) {
			if (shareSettingsCategory != null) {
				mainScreen.removePreference(shareSettingsCategory);
			}
		} else {

			Preference twitter = findPreference("twitter_user");
			if (Configuration.twitterEnabled()) {

				twitter.setOnPreferenceClickListener(this);
				twitter.setSummary(AppSettings.getInstance().getTwitterUser());
			} else {
				if (twitter != null) {
					shareSettingsCategory.removePreference(twitter);
				}
			}

			Preference fb = findPreference("fb_user");
			CheckBoxPreference fbSDK = (CheckBoxPreference) findPreference("fb_user_sdk");

			if (Configuration.faceBookEnabled()) {

				final boolean loggedIn;
				// A non-empty stored session counts as logged in.
				if (!AppSettings.getInstance().getFBSession().equals(""))
					loggedIn = true;
                else
                    loggedIn = false;

				// With the SDK enabled, the checkbox entry replaces the plain fb entry and mirrors
				// the session state; otherwise the checkbox is removed and fb's summary shows the
				// connection status or nothing.
				if (Configuration.facebookSDKEnabled()) {

					if (fb != null) {
						shareSettingsCategory.removePreference(fb);
					}

					fbSDK.setOnPreferenceChangeListener(onFacebookSdkListener);
					fbSDK.setChecked(loggedIn);

					if (loggedIn) {
						fbSDK.setSummary(R.string.fb_connect_success);

					} else {

						fbSDK.setSummary(R.string.share_fb_sdk_login);
					}

				} else {

					if (fbSDK != null) {
						shareSettingsCategory.removePreference(fbSDK);
					}

                    if (loggedIn) {
                        fb.setSummary(R.string.fb_connect_success);
                    } else {
                        fb.setSummary("");
                    }
				}
			} else {
				if (fb != null) {
					shareSettingsCategory.removePreference(fb);
				}

				if (fbSDK != null) {
					shareSettingsCategory.removePreference(fbSDK);
				}
			}

			Preference delisious = findPreference("d_user");
			if (Configuration.deliciousEnabled()) {
				delisious.setOnPreferenceClickListener(this);
				delisious.setSummary(AppSettings.getInstance().getDUser());
			} else {
				if (delisious != null) {
					shareSettingsCategory.removePreference(delisious);
				}
			}
		}
	}

	/**
	 * Adds an extra chosen by key to the preference's own intent before starting it: action 2 for
	 * twitter_user, action 5 for d_user, UseRegions for sel_region, and nothing for any other key.
	 * Returns true to mark the click as handled.
	 */
	public boolean onPreferenceClick(Preference preference) {
		if (preference != null) {
			String key = preference.getKey();
			Intent intent = preference.getIntent();
			if (key.equals("twitter_user")) {
				intent.putExtra("action", 2);
			} else if (key.equals("d_user")) {
				intent.putExtra("action", 5);
			} else if (key.equals("sel_region")) {
				intent.putExtra("UseRegions", true);
			}
			startActivity(intent);
		}

		return true;
	}
	
    /**
     * Request 9010 comes from the Facebook checkbox listener; only RESULT_OK switches the summary
     * to connected, and any other result leaves the login prompt while the box stays checked.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 9010) {
            if (resultCode == Activity.RESULT_OK) {
            	findPreference("fb_user_sdk").setSummary(R.string.fb_connect_success);
            }

        }
    }

	/**
	 * Reuses one dialog for every call; being cancelable lets the user close it with back even if
	 * no callback ever dismisses it.
	 */
	private void showProgressDialog(String title, String message) {
		// Create an indeterminate dialog
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(SettingsActivity.this);
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
		}
		mProgressDialog.setTitle(title);
		mProgressDialog.setMessage(message);
		mProgressDialog.show();
	}

	/**
	 * Does nothing when no dialog has been created, and any IllegalArgumentException from dismiss
	 * is ignored, so it never propagates out of the posted runnable.
	 */
	private void dismissProgressDialog() {
		try {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
		} catch (IllegalArgumentException e) {
		}
	}
}
