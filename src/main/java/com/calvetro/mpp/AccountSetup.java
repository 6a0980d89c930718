/*
 * Runs the first-run flow as a small state machine: nextStep reads the persisted AppSettings and
 * the three in-memory flags, then shows the first screen whose condition still holds. Each
 * screen's buttons record their answer and call nextStep again. The account, folder and catalog
 * requests each run as a server object on their own thread. Their completions reach
 * onFinishedProgress on that thread and are posted to mHandler, so every screen change happens on
 * the main thread. mRequestFolders links the steps: it stays set from a created account until the
 * folder tree arrives, which lets the retry button and the folder callback tell that step apart.
 */
package com.calvetro.mpp;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calvetro.mpp.common.CacheFileTool;
import com.calvetro.mpp.data.AppSettings;
import com.calvetro.mpp.data.Bookmark;
import com.calvetro.mpp.data.Configuration;
import com.calvetro.mpp.data.Edition;
import com.calvetro.mpp.data.EventLog;
import com.calvetro.mpp.data.GroupDataCache;
import com.calvetro.mpp.data.ItemsDataCache;
import com.calvetro.mpp.debug.Diagnostics;
import com.calvetro.mpp.ironman.R;
import com.calvetro.mpp.server.MppCatalog;
import com.calvetro.mpp.server.MppNewUser;
import com.calvetro.mpp.server.MppRSS;
import com.calvetro.mpp.server.MppServerBase;
import com.google.android.c2dm.C2DMessaging;

import java.net.HttpURLConnection;

/**
 * First run. In turn: the terms (when the configuration asks for them), the edition choice
 * (when there are two or more), the push opt-in prompt (once), then the new account, the folder
 * tree and, when expired, the catalog; then home. A server that cannot be reached shows the
 * connection-error screen, whose retry button takes up the step again.
 */
public class AccountSetup extends BaseActivity {
	private static final String TAG = "AccountSetup";

	/**
	 * Set when the user picks an edition here, so nextStep goes past the edition screen. Without
	 * it, the check would stay true while the user is still empty or while the SelectEdition extra
	 * is set, and the list would come back.
	 */
	private boolean mEditionChosen = false;
	/**
	 * Set once the account is created here, until the folder tree has arrived.
	 */
	private boolean mRequestFolders = false;
	/**
	 * Guards startHome, because both the folder and the catalog completions can lead home; the
	 * folder callback also ignores results once this is set.
	 */
	private boolean mHomeStarted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No saved state is read, so a recreated activity works out its step again from
		// AppSettings, with all three flags back at false.
		nextStep();
	}

	/**
	 * The checks run top to bottom and the first true one wins. For example, with terms accepted,
	 * one edition configured, the push prompt already shown and an empty user, the result is
	 * createAccount. With a user, mRequestFolders false and the SelectEdition extra unset, it goes
	 * home.
	 */
	private void nextStep() {
		AppSettings settings = AppSettings.getInstance();
		if (Configuration.termsConditionsLaunchEnabled() && settings.getTermsConditionsAccepted() == false)
			showTerms();
		else if (!mEditionChosen && Configuration.getEditionSelectionCount() >= 2 && (settings.getUser().equals("") || getIntent().getBooleanExtra("SelectEdition", false)))
			showEditions();
		else if (Configuration.pushPromptEnabled() && settings.getPushOptinShown() == false)
			showPushOptin();
		else if (settings.getUser().equals(""))
			createAccount();
		else if (mRequestFolders)
			requestFolders();
		else
			startHome();
	}

	/*
	 * Screens
	 */
	private void showTerms() {
		setContentView(R.layout.terms_conditions);

		View link = findViewById(R.id.tc_link);
		// An empty terms link hides the link view, leaving only accept and exit.
		if (AppSettings.getInstance().getTermsConditionsLink().length() == 0) {
			link.setVisibility(View.GONE);
		} else {
			link.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// These extras are the keys GenericDialog reads: the controller class name,
					// the layout to inflate, the title and the page to load.
					Intent intent = new Intent(AccountSetup.this, GenericDialog.class);
					intent.putExtra("ACTIVITYCONTROLLER", "com.calvetro.mpp.controller.activity.Web");
					intent.putExtra("LAYOUT_ID", R.layout.webview_dialog);
					intent.putExtra("DialogTitleId", R.string.terms_conditions);
					intent.putExtra("WebViewUrl", AppSettings.getInstance().getTermsConditionsLink());
					startActivity(intent);
				}
			});
		}

		findViewById(R.id.accept_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Acceptance is stored before nextStep, so the terms check fails on this and every
				// later pass; exit finishes without storing it.
				AppSettings.getInstance().setTermsConditionsAccepted();
				nextStep();
			}
		});
		findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showEditions() {
		setContentView(R.layout.select_edition);

		ListView list = (ListView)findViewById(R.id.category_list);
		list.setAdapter(new BaseAdapter() {
			// The count and the labels are read live from Configuration, and a list position is
			// used directly as the edition index, both here and in the click listener.
			public int getCount() {
				return Configuration.getEditionSelectionCount();
			}

			public Object getItem(int position) {
				return Configuration.getEditionSelection(position);
			}

			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				View row = convertView;
				if (row == null)
					row = LayoutInflater.from(AccountSetup.this).inflate(R.layout.edition_list_item, parent, false);
				((TextView)row.findViewById(R.id.edition_title)).setText(Configuration.getEditionSelection(position).Label);
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Edition edition = Configuration.getEditionSelection(position);
				// The edition is switched by its locale before any account request starts, so the
				// request that follows runs under the new edition.
				Configuration.setEdition(edition.locale);
				mEditionChosen = true;
				// chosen again in Settings: the new edition gets an account of its own
				if (!AppSettings.getInstance().getUser().equals(""))
					createAccount(true);
				else
					nextStep();
			}
		});
	}

	private void showPushOptin() {
		setContentView(R.layout.push_optin);

		// Both buttons mark the prompt as shown, so it is asked once. Accepting registers with
		// C2DM only when push is configured; otherwise it just turns alerts on.
		findViewById(R.id.accept_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppSettings.getInstance().setPushAlertsEnabled(true);
				if (Configuration.pushEnabled())
					C2DMessaging.register(getBaseContext(), Configuration.pushSenderId());
				AppSettings.getInstance().setPushOptinShown();
				nextStep();
			}
		});
		findViewById(R.id.exit_btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppSettings.getInstance().setPushAlertsEnabled(false);
				AppSettings.getInstance().setPushOptinShown();
				nextStep();
			}
		});
	}

	/**
	 * The splash with a progress message.
	 */
	private void showSplash(int messageId) {
		// Replaces the whole content view with the splash layout; the message id sets the progress
		// text under it.
		setContentView(R.layout.main);
		((TextView)findViewById(R.id.toast)).setText(messageId);
		findViewById(R.id.hand_layout).setVisibility(View.VISIBLE);
	}

	private void showConnectionError(int layoutId) {
		setContentView(layoutId);
		// Retry goes back through nextStep, which redoes whichever step is due. With an empty user
		// that is createAccount; with a user and mRequestFolders set it is requestFolders.
		findViewById(R.id.retry).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				nextStep();
			}
		});
	}

	private void startHome() {
		if (mHomeStarted)
			return;
		mHomeStarted = true;
		startActivity(new Intent(this, ContentListActivity.class));
		// Finishing takes the setup screen off the back stack, so back from home leaves the app.
		finish();
	}

	/*
	 * The account chain
	 */
	private void createAccount() {
		createAccount(false);
	}

	/**
	 * Wipes the SD card cache and the bookmarks, adds the root folder "G000" and clears the root
	 * token. It then starts MppNewUser on a new thread with a 5000 ms connect timeout and 3
	 * retries. The recreate flag is passed through to MppNewUser, and the result comes back as
	 * call id 305.
	 */
	private void createAccount(boolean recreate) {
		Diagnostics.i(TAG, "createAccount");
		showSplash(R.string.creating_acount);

		// A new account starts from empty caches with only the root folder.
		CacheFileTool.clearSDcard();
		ItemsDataCache.getInstance();
		GroupDataCache bCache = GroupDataCache.getInstance();
		bCache.clearBookmarks();

		Bookmark bmark = new Bookmark();
		bmark.Label = "All Bookmarks";
		bmark.Id = "G000";
		bCache.addBookmark(bmark);

		AppSettings.getInstance().setRootToken("");

		MppNewUser muser = new MppNewUser(this, false, recreate);
		muser.setConnectTimeout(5000);
		muser.setRetryCount(3);
		new Thread(muser).start();
	}

	private void requestFolders() {
		Diagnostics.i(TAG, "requestFolders");
		showSplash(R.string.loading_headlines);

		// Completes as call id 300; the splash stays up until then.
		MppRSS rss = new MppRSS(this, true);
		rss.setRetryCount(3);
		rss.setConnectTimeout(5000);
		new Thread(rss).start();
	}

	private void requestCatalog() {
		Diagnostics.i(TAG, "requestCatalog");
		// Shows no splash of its own, so the folder-loading splash stays on screen until home
		// starts.
		MppCatalog catalog = new MppCatalog(this, true);
		catalog.setRetryCount(3);
		catalog.setConnectTimeout(5000);
		new Thread(catalog).start();
	}

	/**
	 * Runs on the server threads; every step moves on through the handler. 305 follows
	 * MppNewUser, 300 MppRSS and 304 MppCatalog.
	 */
	@Override
	public void onFinishedProgress(MppServerBase server, final int completionCode) {
		// The base class handles the completion first; the switch then only chains the setup
		// steps.
		super.onFinishedProgress(server, completionCode);

		switch (server.getCallId()) {
		case 305:
			Diagnostics.i(TAG, "MppNewUser complete " + completionCode);
			// The error flag is read on the server thread and captured in a final local, together
			// with completionCode, for the runnable that runs later on the main thread.
			final boolean failed = server.isResponeError();
			mHandler.post(new Runnable() {
				public void run() {
					// An error or no user means the account could not be created.
					if (failed || AppSettings.getInstance().getUser().equals("")) {
						showConnectionError(R.layout.account_connection_error);
					} else {
						EventLog.trackEvent("newuser");
						// Set before the fetch starts, so the 300 callback is accepted and a retry
						// after a failed folder fetch repeats only the folder step.
						mRequestFolders = true;
						requestFolders();
					}
				}
			});
			break;

		case 300:
			Diagnostics.i(TAG, "MppRSS complete " + completionCode);
			mHandler.post(new Runnable() {
				public void run() {
					// Drops folder completions this chain did not ask for, and any that arrive
					// once home has started.
					if (!mRequestFolders || mHomeStarted)
						return;
					if (completionCode != HttpURLConnection.HTTP_OK) {
						showConnectionError(R.layout.connection_error);
					} else {
						// Cleared before the catalog request, so that request's 304 completion
						// takes the user home. An unexpired catalog goes home straight away.
						mRequestFolders = false;
						if (AppSettings.getInstance().isCatalogExpired())
							requestCatalog();
						else
							startHome();
					}
				}
			});
			break;

		case 304:
			Diagnostics.i(TAG, "MppCatalog complete " + completionCode);
			mHandler.post(new Runnable() {
				public void run() {
					// MppNewUser fetches the catalog itself; home waits for the folder tree.
					if (!mRequestFolders)
						startHome();
				}
			});
			break;
		}
	}
}
